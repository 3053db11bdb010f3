package com.pelnorix.v2.sdk.utils

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.PowerManager

/**
 * The receivers that ContextUtils registers; each reads the new state and hands it to its block.
 */
object BroadcastUtils {

    private fun receiver(handle: (Context, Intent) -> Unit): BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = handle(context, intent)
    }

    /** On a connectivity change: whether WiFi is switched on and whether it is the connected network. */
    fun getWifiReceiver(context: Context, block: (isWifiEnabled: Boolean, isWifiConnected: Boolean) -> Unit) =
        receiver { ctx, _ ->
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            block(wifiManager.isWifiEnabled, NetworkUtils.hasWifiConnection(ctx))
        }

    /** On a providers change: whether the GPS provider is on. */
    fun getGpsReceiver(context: Context, block: (enabled: Boolean) -> Unit) = receiver { _, _ ->
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        block(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    }

    /** Calls back when Bluetooth has turned on (true) or off (false), not in between. */
    fun getBluetoothReceiver(context: Context, block: (enabled: Boolean) -> Unit) = receiver { _, intent ->
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> block(true)
            BluetoothAdapter.STATE_OFF -> block(false)
        }
    }

    fun getChargerConnectedReceiver(block: () -> Unit) = receiver { _, _ -> block() }

    fun getChargerDisconnectedReceiver(block: () -> Unit) = receiver { _, _ -> block() }

    /** Whether power-saving mode is now on. */
    fun getPowerSavingStateChangedReceiver(block: (Boolean) -> Unit) = receiver { ctx, _ ->
        block((ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode)
    }
}
