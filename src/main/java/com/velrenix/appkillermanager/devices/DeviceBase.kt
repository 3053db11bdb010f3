package com.velrenix.appkillermanager.devices

import android.content.Context
import android.content.Intent
import com.velrenix.appkillermanager.managers.KillerManager

interface DeviceBase {
    val deviceManufacturer: String

    fun isThatRom(): Boolean

    /** The settings screen for the action, or null when this device has none. */
    fun getActionIntent(context: Context, action: KillerManager.Actions): Intent?
}
