/*
 * Receives fused location updates and passes the newest fix of each batch to a fixed set of
 * listeners. The constructor gets the fused client and registers at once through onConfigChanged.
 * onConfigChanged first removes updates for this callback, then requests them with the new
 * request, so this callback has one active request at a time; stop only removes them. Each result
 * with a fix is logged along with its full batch, then handed to every listener on the given
 * looper's thread.
 */
package com.pelnorix.v2.sdk.services.main.realtime

import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

internal class RTDLocationController(
    val context: Context,
    val looper: Looper,
    request: LocationRequest,
    private vararg val listeners: LocationListener
) : LocationCallback() {
    private val tag = RTDLocationController::class.java.simpleName
    private var locationApi: FusedLocationProviderClient
    /**
     * Compared against Location.accuracy in meters; it only sets the isGoodAcc flag in the log.
     */
    private val minAccuracy = 500f

    init {
        locationApi = LocationServices.getFusedLocationProviderClient(context)

        // locationApi must be assigned before this call, since registering uses it.
        onConfigChanged(request)
    }

    fun onConfigChanged(request: LocationRequest) {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "onConfigChanged() called")
        // Removal runs even on the first call from init, before any request exists.
        unregisterLocationListener()
        registerLocationListener(request)
    }

    fun stop() {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "stop() called")
        unregisterLocationListener()
    }

    private fun registerLocationListener(request: LocationRequest) {
        locationApi.requestLocationUpdates(request, this, looper)
    }

    override fun onLocationResult(r: LocationResult) {
        val loc = r.lastLocation
        val list = r.locations

        // A result without a last location is dropped, and no listener is called.
        if (loc != null) {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "New Location: ".plus(loc.latitude)
                .plus(" | ").plus(loc.longitude)
                .plus(" | time: ").plus(System.currentTimeMillis()).plus(" | accuracy: ").plus(loc.accuracy)
            )

            onNewLocation(loc, list)
        }
    }

    internal fun onNewLocation(location: Location, locations: List<Location>) {
        // The test is strict: 499.9 m is good and 500.0 m is not. A fix without accuracy reports
        // 0.0, so it counts as good.
        val isGoodAccuracy = location.accuracy < minAccuracy

        val curLocString = " prv=%s, time=%s, lat=%.4f, lon=%.4f, speed=%.1f, hasAcc=%b, acc=%.1f, isGoodAcc=%b".format(
            location.provider,
            location.time,
            location.latitude,
            location.longitude,
            location.speed,
            location.hasAccuracy(),
            location.accuracy,
            isGoodAccuracy)

        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "onLocationResult: [$curLocString]")

        var locIndex = 0
        // Logs every location in the batch with its position, including the one passed in.
        for (loc in locations) {
            val prevLocString = " prv=%s, time=%s, lat=%.4f, lon=%.4f, speed=%.1f, hasAcc=%b, acc=%.1f, isGoodAcc=%b".format(
                loc.provider,
                loc.time,
                loc.latitude,
                loc.longitude,
                loc.speed,
                loc.hasAccuracy(),
                loc.accuracy,
                loc.accuracy < minAccuracy)

            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "onLocationResult HISTORY index $locIndex: [$prevLocString]")

            locIndex++
        }

        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "Location approved")

        // The location is forwarded whatever isGoodAccuracy says.
        newLocation(location)
    }

    private fun unregisterLocationListener() {
        locationApi.removeLocationUpdates(this)
    }

    private fun newLocation(location: Location) {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "newLocation(location: Location) called")

        for (listener in listeners) {
            // Listeners are called in the order they were given to the constructor, on the thread
            // that delivered the result.
            listener.onLocationChanged(location)
        }
    }
}
