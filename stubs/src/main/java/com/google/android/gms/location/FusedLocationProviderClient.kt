// Stand-in for Google Play services' FusedLocationProviderClient, written from the SDK's callers
// (LocationControllerImpl, RTDLocationController, IdleDetector, ActivityDetector). It is fed by
// android.location.LocationManager: the GPS provider, or the passive provider for PRIORITY_NO_POWER,
// so a Robolectric run posts fixes through ShadowLocationManager.simulateLocation.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import java.util.concurrent.ConcurrentHashMap

class FusedLocationProviderClient internal constructor(private val context: Context) {

    private val manager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** A callback registered again replaces its earlier request. */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        val listener = android.location.LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        val provider = if (request.priority == LocationRequest.PRIORITY_NO_POWER) LocationManager.PASSIVE_PROVIDER else LocationManager.GPS_PROVIDER
        manager.requestLocationUpdates(provider, request.fastestInterval, request.smallestDisplacement, listener, looper)
        return Task.done()
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Task.done()
    }

    private companion object {
        val listeners = ConcurrentHashMap<LocationCallback, android.location.LocationListener>()
    }
}
