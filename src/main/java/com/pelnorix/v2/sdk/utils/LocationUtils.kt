package com.pelnorix.v2.sdk.utils

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.LocationRequest
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

object LocationUtils {

    private fun manager(context: Context) = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Location is on and the GPS provider may be used. */
    fun isGpsAvailable(context: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(manager(context)) && isGpsEnabled(context)

    fun isGpsEnabled(context: Context): Boolean = manager(context).isProviderEnabled(LocationManager.GPS_PROVIDER)

    fun isNetworkEnabled(context: Context): Boolean = manager(context).isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    /** The newest last fix of any provider; null without the location permission. */
    fun getLastKnownLocation(context: Context): Location? = try {
        val manager = manager(context)
        manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (e: SecurityException) {
        null
    }

    fun defineDistance(from: Location, to: Location): Float = from.distanceTo(to)

    /**
     * The speed of [current] in m/s: the provider's speed when the fix has one, otherwise the
     * distance from [previous] over the time between the two fixes (0 when no time passed).
     */
    fun proceedSpeed(context: Context, previous: Location, current: Location, nowMs: Long, tag: String): Float {
        if (current.hasSpeed()) return current.speed
        val seconds = (current.time - previous.time) / 1000f
        val speed = if (seconds > 0) defineDistance(previous, current) / seconds else 0f
        SdkLogger.sdkLogger.info(context, ModulesPrefixes.CORE, tag, "proceedSpeed: no provider speed, ${speed} m/s over ${seconds} s, now=$nowMs")
        return speed
    }

    /** Intervals in seconds. */
    fun createFusedRequest(priority: Int, intervalSec: Long, fastestIntervalSec: Long, displacement: Float): LocationRequest =
        createFusedRequestForRecorder(priority, intervalSec * 1000, fastestIntervalSec * 1000, displacement)

    /** Intervals in milliseconds. */
    fun createFusedRequestForRecorder(priority: Int, intervalMs: Long, fastestIntervalMs: Long, displacement: Float): LocationRequest =
        LocationRequest.create().apply {
            this.priority = priority
            interval = intervalMs
            fastestInterval = fastestIntervalMs
            smallestDisplacement = displacement
        }

    /** Intervals in milliseconds. */
    fun createRequestWithInterval(interval: Long, fastestInterval: Long): LocationRequest =
        createFusedRequestForRecorder(LocationRequest.PRIORITY_HIGH_ACCURACY, interval, fastestInterval, 0f)

    /** A fix once the device has moved [displacement] meters. */
    fun createRequestForRtdDisplacement(displacement: Float): LocationRequest =
        createFusedRequestForRecorder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000L, 1000L, displacement)
}
