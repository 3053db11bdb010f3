// Stand-in for Google Play services' LocationListener, LocationCallback and LocationResult, written
// from the SDK's callers (the location controllers, IdleDetector, ActivityDetector, the recorder).
package com.google.android.gms.location

import android.location.Location

fun interface LocationListener {
    fun onLocationChanged(location: Location)
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}
