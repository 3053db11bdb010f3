/*
 * Wraps the fused location provider so that fixes arrive on the given looper, get logged, get a
 * processed speed and are then passed on. Start, stop and config changes all go through removing
 * this callback's updates before requesting new ones with the chosen request. Each fix is turned
 * into a LocationModel and handed to the TrackingApi listener, then broadcast through the settings
 * intent if one is set, then delivered to locally added listeners. The listener list is guarded by
 * a fair lock, while lifecycle and fix handling use the instance monitor.
 */
package com.pelnorix.v2.sdk.services.main.location

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.pelnorix.v2.sdk.ACTION
import com.pelnorix.v2.sdk.Actions
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.VALUE
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.logmanager.Logger
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The instance is itself the provider callback, so the same object passed to
 * requestLocationUpdates is later passed to removeLocationUpdates.
 */
class LocationControllerImpl(
    val context: Context,
    val looper: Looper,
    private val settings: SdkSettings,
    private val startRequest: LocationRequest,
    tag: String
) : LocationCallback(), LocationController {
    private val listeners: MutableList<LocationListener> = ArrayList()
    private var locationApi: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

    // TAG exposes the caller-supplied tag; log messages use the class tag below
    override val TAG: String = tag
    private val tag = "LocationControllerImpl"
    /**
     * Guards only the listener list, so adding or removing listeners does not wait on the monitor
     * held by the synchronized methods.
     */
    private val lock = ReentrantLock(true)
    /**
     * Accuracy threshold used only for the isGoodAcc log flag; no fix is dropped by it. An
     * accuracy of 499.9 logs true, and 500 logs false.
     */
    private val minAccuracy = 500f

    /**
     * Null until the first fix; it is the baseline for the speed computed on the next fix.
     */
    private var lastKnownLocation: Location? = null

    @Synchronized
    override fun onConfigChanged(request: LocationRequest) {
        // Removing first leaves this callback subscribed under the new request only.
        unregisterLocationListener()
        registerLocationListener(request)
    }

    override fun addLocationListener(listener: LocationListener) {
        lock.withLock {
            listeners.add(listener)
        }
    }

    override fun removeLocationListener(listener: LocationListener) {
        lock.withLock {
            listeners.remove(listener)
        }
    }

    @Synchronized
    override fun start(request: LocationRequest) {
        onConfigChanged(request)
    }

    @Synchronized
    override fun start() {
        onConfigChanged(startRequest)
    }

    @Synchronized
    override fun stop() {
        unregisterLocationListener()
    }

    private fun registerLocationListener(request: LocationRequest) {
        locationApi.requestLocationUpdates(request, this, looper)
    }

    override fun onLocationResult(r: LocationResult) {
        val lastLocation = r.lastLocation
        val lastLocations = r.locations
        // A result with no last location is ignored; the batch history is only logged as part of a
        // non-null fix.
        lastLocation?.let { onNewLocation(it, lastLocations) }
    }

    @Synchronized
    internal fun onNewLocation(location: Location, locations: List<Location>){
        val goodAccuracy = location.accuracy < minAccuracy
        var locStr = StringBuilder().append("onLocationResult: [")
        locStr.append(
            String.format(
                " prv=%s, time=%s, lat=%.4f, lon=%.4f, speed=%.1f, hasAcc=%b, acc=%.1f, isGoodAcc=%b",
                location.provider,
                location.time,
                location.latitude,
                location.longitude,
                location.speed,
                location.hasAccuracy(),
                location.accuracy,
                goodAccuracy
            )
        ).append(']')
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, locStr.toString())

        locations.forEachIndexed { index, loc ->
            val isGoodAccuracy = loc.accuracy < minAccuracy

            locStr = StringBuilder().append("onLocationResult HISTORY index $index: [")
            locStr.append(
                String.format(
                    " prv=%s, time=%s, lat=%.4f, lon=%.4f, speed=%.1f, hasAcc=%b, acc=%.1f, isGoodAcc=%b",
                    loc.provider,
                    loc.time,
                    loc.latitude,
                    loc.longitude,
                    loc.speed,
                    loc.hasAccuracy(),
                    loc.accuracy,
                    isGoodAccuracy
                )
            ).append(']')
            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, locStr.toString())
        }

        // Logged for every fix; no filtering happens before this point.
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "Location approved")
        val locationModel = LocationModel(location)
        // Skipped on the first fix, so there rawSpeed and speed keep whatever the LocationModel
        // constructor sets.
        lastKnownLocation?.let {
            val approvedSpeed = LocationUtils.proceedSpeed(context, it, location, System.currentTimeMillis(), tag)
            locationModel.rawSpeed = location.speed
            locationModel.speed = approvedSpeed
        }
        val locationListener = TrackingApi.getInstance().locationListener
        locationListener?.onLocationChanged(locationModel)
        val intent: Intent? = settings.trackingEventsIntent
        // The same intent object is reused, so each fix overwrites the ACTION and VALUE extras.
        if (intent != null) {
            intent.putExtra(ACTION, Actions.LOCATION)
            intent.putExtra(VALUE, locationModel)
            ContextUtils.sendBroadcast(context, intent)
        }
        newLocation(locationModel)
        // The raw location is stored after delivery, so the next fix measures speed against this
        // one.
        lastKnownLocation = location
    }

    @Synchronized
    private fun unregisterLocationListener() {
        locationApi.removeLocationUpdates(this)
    }

    /**
     * Receives a LocationModel through a Location parameter. Callbacks run while the lock is held,
     * so add or remove calls from other threads wait until delivery ends.
     */
    private fun newLocation(location: Location) {
        lock.withLock {
            listeners.forEach { listener ->
                listener.onLocationChanged(location)
            }
        }
    }
}
