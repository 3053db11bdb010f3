// Stand-in for Google Play services' LocationRequest, written from the SDK's callers (LocationUtils,
// GpsPermissionActivity, ActivityDetector). Times are in milliseconds, the displacement in meters.
package com.google.android.gms.location

class LocationRequest {
    var priority: Int = PRIORITY_HIGH_ACCURACY
    var interval: Long = 1000L
    var fastestInterval: Long = 1000L
    var smallestDisplacement: Float = 0f

    override fun toString() =
        "LocationRequest(priority=$priority, interval=$interval, fastestInterval=$fastestInterval, smallestDisplacement=$smallestDisplacement)"

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        /** Only takes fixes that other requests cause (the passive provider). */
        const val PRIORITY_NO_POWER = 105

        @JvmStatic
        fun create() = LocationRequest()
    }
}
