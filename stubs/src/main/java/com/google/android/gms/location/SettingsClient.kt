// Stand-in for Google Play services' location settings check (SettingsClient,
// LocationSettingsRequest, LocationSettingsResponse, LocationSettingsStates), written from the SDK's
// callers (GpsPermissionActivity): the settings are met while LocationManager's GPS provider is on.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.Task

class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()
        fun addLocationRequest(request: LocationRequest) = apply { requests += request }
        fun build() = LocationSettingsRequest(requests.toList())
    }
}

class LocationSettingsStates(
    val isGpsPresent: Boolean,
    val isGpsUsable: Boolean,
    val isNetworkLocationPresent: Boolean,
    val isNetworkLocationUsable: Boolean
)

class LocationSettingsResponse(val locationSettingsStates: LocationSettingsStates?)

class SettingsClient internal constructor(private val context: Context) {

    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = manager.allProviders
        val states = LocationSettingsStates(
            LocationManager.GPS_PROVIDER in providers, manager.isProviderEnabled(LocationManager.GPS_PROVIDER),
            LocationManager.NETWORK_PROVIDER in providers, manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        // The requests' priorities are not weighed: with GPS off this fails even where Play
        // services would accept network location for a low-power request.
        return if (states.isGpsUsable) Task.done(LocationSettingsResponse(states))
        else Task.done(exception = ResolvableApiException("GPS is off for ${request.locationRequests}"))
    }
}
