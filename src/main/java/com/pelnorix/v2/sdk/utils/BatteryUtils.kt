/*
 * Reads battery and power-saving state from the framework on demand and keeps no state between
 * calls. Level, status and voltage each fetch the sticky ACTION_BATTERY_CHANGED intent by
 * registering a null receiver, which returns the last broadcast without subscribing, then read one
 * extra from it. The power checks ask PowerManager instead.
 */
package com.pelnorix.v2.sdk.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

internal object BatteryUtils {

    fun getBatteryLevelInPercentage(context: Context): Int {
        // API 34 and up use the overload that takes an export flag, while older releases only have
        // the two-argument form.
        val batteryIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(
                null, IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                Context.RECEIVER_EXPORTED
            )
        } else {
            context.registerReceiver(
                null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
        }
        batteryIntent?.let {
            val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val batteryScale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Scales the raw level in float before truncating: level 3 on scale 4 gives 300 / 4.0
            // = 75, and level 150 on scale 200 also gives 75.
            return (level * 100 / batteryScale.toFloat()).toInt()
        }
        return -1
    }

    fun getBatteryStatus(context: Context): String {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

        val batteryIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(null, ifilter)
        }
        batteryIntent?.let {
            // Only charging and full are told apart. Discharging, not-charging and a missing extra
            // (-1) all become "Unplugged", and "Unknown" means no sticky intent was returned at
            // all.
            return when (it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "Charging"
                BatteryManager.BATTERY_STATUS_FULL -> "Full"
                else -> "Unplugged"
            }
        }
        return "Unknown"
    }

    fun checkBatteryOptimized(context: Context?): Boolean {
        requireNotNull(context) { "Context must not be null" }
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val name = context.packageName
        // True means the package is not exempt from battery optimizations. A null context has
        // already thrown IllegalArgumentException from requireNotNull.
        val batteryOptimized = !pm.isIgnoringBatteryOptimizations(name)
        SdkLogger.getSdkLogger()?.info(
            context, ModulesPrefixes.PERMISSIONS,
            "BatteryUtils",
            "checkBatteryOptimized - batteryOptimized = $batteryOptimized"
        )
        return batteryOptimized
    }

    fun getBatteryVoltage(context: Context): Int {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val  intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(
                null,
                filter,
                Context.RECEIVER_EXPORTED
            )
        } else {
            context.registerReceiver(null, filter)
        }
        // Gives -1 both when there is no sticky intent and when the intent lacks the voltage
        // extra.
        return intent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) ?: -1
    }

    fun isBatterySavingModeEnabled(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isPowerSaveMode
    }
}
