package com.pelnorix.v2.sdk.services.main.location

import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest

/** Requests fused fixes and hands every fix to its listeners. */
interface LocationController {
    val TAG: String
    fun onConfigChanged(request: LocationRequest)
    fun addLocationListener(listener: LocationListener)
    fun removeLocationListener(listener: LocationListener)
    fun start(request: LocationRequest)
    fun start()
    fun stop()
}
