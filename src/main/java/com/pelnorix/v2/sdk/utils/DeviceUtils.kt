package com.pelnorix.v2.sdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import java.io.File

object DeviceUtils {

    /** A device counts as rooted when an su binary lies in one of the usual places. */
    val isDeviceRooted: Boolean
        @JvmName("deviceRooted")
        get() = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk")
            .any { File(it).exists() }

    /** The same check, in the function form that some callers use. */
    fun isDeviceRooted(): Boolean = isDeviceRooted

    fun hasAccelerometer(context: Context): Boolean =
        (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null

    fun hasGps(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)

    /** The Android id of this device and app signing key, as sent in heartbeats. */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
