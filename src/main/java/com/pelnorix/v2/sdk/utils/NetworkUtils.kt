package com.pelnorix.v2.sdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

/**
 * Network state from the active network. The legacy com.pelnorix.android.tracking.utils.NetworkTools
 * names this object too.
 */
@Suppress("DEPRECATION")
object NetworkUtils {

    private fun activeNetwork(context: Context): NetworkInfo? =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    fun hasNetworkConnection(context: Context): Boolean = activeNetwork(context)?.isConnected == true

    fun hasWifiConnection(context: Context): Boolean =
        activeNetwork(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true

    fun hasMobileDataConnection(context: Context): Boolean =
        activeNetwork(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_MOBILE } == true

    /** The connected network's type name ("WIFI", "MOBILE", ...), or "NONE" while offline. */
    fun getNetworkStatus(context: Context): String =
        activeNetwork(context)?.takeIf { it.isConnected }?.typeName ?: "NONE"
}
