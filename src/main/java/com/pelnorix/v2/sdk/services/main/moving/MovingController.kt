package com.pelnorix.v2.sdk.services.main.moving

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.TrackStartedReceiver
import com.pelnorix.v2.sdk.services.main.moving.checkidle.IdleDetector
import com.pelnorix.v2.sdk.services.main.moving.checkmoving.MovingReceiver
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.HandlerUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.util.concurrent.TimeUnit

/**
 * Starts and stops trips by themselves. With GPS on and no trip running (auto start on), it waits
 * for a parking fix, then for motion or the exit from the parking geofence (MovingReceiver); once a
 * trip runs, IdleDetector ends it. Whether a trip runs comes from SdkService's local TRACK_STARTED
 * broadcast, so a refused start or stop leaves the state as it is. Everything runs on [looper]; the
 * public calls are posted there.
 */
internal class MovingController(
    val context: Context,
    val settings: SdkSettings,
    val looper: Looper,
    val queue: SdkHandlerQueue,
    private var isGpsEnabled: Boolean,
    private var isAutoStartOn: Boolean,
    private val stateBlock: (MovingState) -> Unit,
    sdkSettings: SdkSettings
) {
    enum class MovingState {
        STATE_UNDEFINED, STATE_FIND_PARKING_LOCATION, STATE_CHECK_MOVING, STATE_CHECK_IDLE
    }

    private val tag = MovingController::class.java.simpleName
    private val handler = Handler(looper)
    private val movingReceiver = MovingReceiver(context)
    private val idleDetector = IdleDetector(context, sdkSettings, looper)
    private val fusedClient = LocationServices.getFusedLocationProviderClient(context)
    private var state = MovingState.STATE_UNDEFINED
    private var isTripRunning = TrackingApi.getInstance().isTracking
    private var isElmConnected = false

    private val trackStartedReceiver = TrackStartedReceiver(context) { started ->
        handler.post {
            isTripRunning = started
            update()
        }
    }

    private val parkingCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let { onParkingFix(it) }
        }
    }

    init {
        handler.post { update() }
    }

    /** The queue's force flag, set for forced starts and stops alike; TRACK_STARTED tells whether a trip runs. */
    fun forceStarted(forced: Boolean) {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "forceStarted($forced)")
    }

    fun setEnable(gpsEnabled: Boolean, autoStartOn: Boolean) {
        handler.post {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "setEnable(gps=$gpsEnabled, autoStart=$autoStartOn)")
            isGpsEnabled = gpsEnabled
            isAutoStartOn = autoStartOn
            if (!gpsEnabled && isTripRunning) stopTrip(SdkHandlerQueue.StopReasons.DisableGps.value)
            update()
        }
    }

    /** The queue restarts a trip stopped by an ELM disconnect with force. */
    fun onElmConnected(connected: Boolean) {
        handler.post {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "onElmConnected($connected), was $isElmConnected")
            if (connected && !isElmConnected && !isTripRunning) {
                startTrip(SdkHandlerQueue.StartReasons.ElmDeviceConnected)
            } else if (!connected && isElmConnected && isTripRunning) {
                queue.putUpdateTracker(false, stopReason = SdkHandlerQueue.StopReasons.ElmDeviceDisconnected.value)
            }
            isElmConnected = connected
        }
    }

    /** Stops a running trip with [reason], cancels every check and ends the looper. */
    fun quit(reason: String) {
        handler.post {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "quit($reason)")
            if (isTripRunning) stopTrip(reason)
            isGpsEnabled = false
            update()
            ContextUtils.unregisterLocalReceiver(context, trackStartedReceiver)
            HandlerUtils.quitLooper(looper)
        }
    }

    /** Moves to the state the flags call for, leaving the running checks alone if it is unchanged, unless [again]. */
    private fun update(again: Boolean = false) {
        val target = when {
            !isGpsEnabled -> MovingState.STATE_UNDEFINED
            isTripRunning -> MovingState.STATE_CHECK_IDLE
            isAutoStartOn -> MovingState.STATE_FIND_PARKING_LOCATION
            else -> MovingState.STATE_UNDEFINED
        }
        val parking = state == MovingState.STATE_FIND_PARKING_LOCATION || state == MovingState.STATE_CHECK_MOVING
        if (!again && (target == state || (parking && target == MovingState.STATE_FIND_PARKING_LOCATION))) return

        when (state) {
            MovingState.STATE_FIND_PARKING_LOCATION -> fusedClient.removeLocationUpdates(parkingCallback)
            MovingState.STATE_CHECK_MOVING -> movingReceiver.cancelRequest()
            MovingState.STATE_CHECK_IDLE -> idleDetector.cancelRequest()
            MovingState.STATE_UNDEFINED -> {}
        }
        when (target) {
            MovingState.STATE_FIND_PARKING_LOCATION -> fusedClient.requestLocationUpdates(
                LocationUtils.createFusedRequest(LocationRequest.PRIORITY_HIGH_ACCURACY, 1L, 1L, 0f), parkingCallback, looper)
            MovingState.STATE_CHECK_IDLE -> idleDetector.requestUpdate(
                TimeUnit.MINUTES.toMillis(settings.stopTrackingTimeout.toLong()), IDLE_DISTANCE_METERS) { stopTrip(it) }
            else -> {}
        }
        setState(target)
    }

    private fun setState(newState: MovingState) {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "state $state -> $newState")
        state = newState
        stateBlock(newState)
    }

    /** The first fix accurate enough becomes the parking location. */
    private fun onParkingFix(location: Location) {
        if (state != MovingState.STATE_FIND_PARKING_LOCATION) return
        if (!location.hasAccuracy() || location.accuracy > SdkSettings.PARKING_LOCATION_ACCURACY_METERS) {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "Parking fix too coarse: ${location.accuracy}")
            return
        }
        fusedClient.removeLocationUpdates(parkingCallback)
        setState(MovingState.STATE_CHECK_MOVING)
        // MovingReceiver cancels itself before it reports, so the cancel in update() does nothing.
        movingReceiver.requestReceiver(looper, settings.accuracy, SdkSettings.STILL_THRESHOLD_PERC, location) { startTrip(it) }
    }

    private fun startTrip(reason: SdkHandlerQueue.StartReasons) {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "startTrip(${reason.value})")
        queue.putUpdateTracker(true, startReason = reason.value)
        // Until TRACK_STARTED says the trip runs, or when the start is refused, the parking search goes on.
        update(again = true)
    }

    private fun stopTrip(reason: String) {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "stopTrip($reason)")
        queue.putUpdateTracker(false, stopReason = reason)
    }

    private companion object {
        const val IDLE_DISTANCE_METERS = 100f
    }
}
