// Stand-in for Google Play services' LocationServices, written from the SDK's callers.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext ?: context)

    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient(context)

    @JvmStatic
    fun getGeofencingClient(context: Context) = GeofencingClient(context.applicationContext ?: context)
}
