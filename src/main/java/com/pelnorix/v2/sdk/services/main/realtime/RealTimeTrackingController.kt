package com.pelnorix.v2.sdk.services.main.realtime

import android.content.Context
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.google.android.gms.location.LocationListener
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SdkChangeReceiver
import com.pelnorix.v2.sdk.server.model.request.RealTimeLocationRequest
import com.pelnorix.v2.sdk.utils.AndroidApiUtils
import com.pelnorix.v2.sdk.utils.DateUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.util.Locale
import java.util.concurrent.TimeUnit

/*
 * Manage location change, check its valid: time, accuracy, distance, add to queue
 */
class RealTimeTrackingController(val context: Context,
                                 looper: Looper,
                                 private val settings: SdkSettings,
                                 val queue: SdkHandlerQueue) : Handler(looper), LocationListener {

    private lateinit var sdkChangeReceiver: SdkChangeReceiver

    private val msgNewLocation = 1  //new location from google fused
    private val msgClearState = 2  //clear back last saved locations

    internal var lastSavedLocation: Location? = null
    internal var lastKnownLocation: Location? = null
    internal var isTracking = false

    private val tag = RealTimeTrackingController::class.java.simpleName


    internal fun requestRealTimeUpdates() {
        // Guards against registering a second change receiver.
        if(!isTracking) {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "requestRealTimeUpdates()")
            initSettingsChangeListener()
            isTracking = true
        }
    }

    private fun initSettingsChangeListener() {
        // Each settings change pushes the last known location back through the message queue.
        sdkChangeReceiver = SdkChangeReceiver(settings, null, null, {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "rtt distance changed to: $it")
            if(lastKnownLocation != null && settings.isRttEnabled())
            onNewLocation(lastKnownLocation!!)
        },
                { newIntervalSecs: Long ->
                    SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "rtt frequency changed to: $newIntervalSecs")
                    if (lastKnownLocation != null && settings.isRttEnabled())
                        onNewLocation(lastKnownLocation!!)
                }, {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "rtt accuracy changed to: $it")
            if (lastKnownLocation != null && settings.isRttEnabled())
                onNewLocation(lastKnownLocation!!)
        }, {
            if(lastKnownLocation != null && settings.isRttEnabled())
            onNewLocation(lastKnownLocation!!)
        })
    }

    internal fun cancelUpdates() {
        if(isTracking) {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "cancelUpdates()")
            sdkChangeReceiver.unregisterListeners()
            // Clearing goes through the queue, so locations already posted are handled first, on
            // the same thread.
            sendEmptyMessage(msgClearState)
                isTracking = false
        }
    }


    /*
      * executed by the fusedLocationProvider
      * it inserts the new location in a queue, handled by another thread.
      */
    override fun onLocationChanged(location: Location) {
        onNewLocation(location)
    }

    /*
        * executed by the fusedLocationProvider
        * it inserts the new location in a queue, handled by another thread.
        */
    fun onNewLocation(newLocation: Location) {
        // Posting moves all processing onto this Handler's looper, so the location fields are only
        // changed in handleMessage on that thread.
        sendMessage(obtainMessage(msgNewLocation, newLocation))
    }


    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)

        var newLocation: Location? = null
        when (msg.what) {
            msgClearState -> {
                clearLocations()
            }
            msgNewLocation -> {
                newLocation = msg.obj as Location
                if (isTracking) {
                    if(settings.isRttEnabled())handleLocation(newLocation)
                }
                // Set after handleLocation so its time check sees the previous location. Also set
                // when not tracking or when RTT is off.
                lastKnownLocation = newLocation
            }
        }
    }


    fun handleLocation(location: Location) {
        // A location with no accuracy value is accepted.
        val goodAccuracy = !location.hasAccuracy() || location.accuracy <= SdkSettings.RTT_MIN_ACCURACY_METERS
        // Compares against the previous received location, not the last sent one; an equal or
        // older timestamp fails, except for the last known location posted again after a setting
        // changed.
        val validTime = lastKnownLocation == null || lastKnownLocation === location || lastKnownLocation!!.time < location.time

        if (goodAccuracy  && validTime) {
            // The first accepted location is sent with no distance or time check.
            if (lastSavedLocation == null) {
                SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "Save first real-time location")
                sendLocation(location)
                lastSavedLocation = location
            } else {
                //check distance between locations
                val distanceInMeters = LocationUtils.defineDistance(lastSavedLocation!!, location)
                val isDistanceOk = distanceInMeters >= settings.rttMinDistanceMeters

                //check time between locations
                val timeDifferenceSecs = TimeUnit.MILLISECONDS.toSeconds(location.time - lastSavedLocation!!.time)
                val isTimeDiffOk = timeDifferenceSecs >= settings.rttFrequencySecs

                // Both limits must pass. With 50 m and 10 s, a point 60 m away after 5 s is
                // skipped. A skipped point leaves lastSavedLocation unchanged, so later checks
                // still measure from the last sent point.
                if (isDistanceOk && isTimeDiffOk) {
                    SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "Save real-time location")
                    sendLocation(location)
                    lastSavedLocation = location
                } else {
                    SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, String.format(Locale.US, "isDistanceOk=$isDistanceOk (%.2f>=%d), isTimeDiffOk=$isTimeDiffOk (new:%s last:%s, timeDiff=%d)", distanceInMeters, settings.rttMinDistanceMeters, DateUtils.format(location.time, DateUtils.longDateFormat), DateUtils.format(lastSavedLocation!!.time, DateUtils.longDateFormat), timeDifferenceSecs))

                }
            }
        } else {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "Location not valid: goodAccuracy=$goodAccuracy, validTime=$validTime")
        }
    }

    fun clearLocations() {
        lastSavedLocation = null
        lastKnownLocation = null
    }
    fun sendLocation(location: Location) {
        // With no device id the location is dropped, but handleLocation still records it as
        // lastSavedLocation.
        if (!settings.deviceId.isNullOrEmpty()) {
            val realTimeLocationRequest = RealTimeLocationRequest(
                    location.latitude,
                    location.longitude,
                    location.accuracy,
                    if (AndroidApiUtils.moreOrEqualsThenVersion(Build.VERSION_CODES.O)) location.verticalAccuracyMeters else null,
                    DateUtils.convertTimeToServerFormat(location.time))
            queue.putQueueRealTimeLocation(realTimeLocationRequest)
        }
    }

}
