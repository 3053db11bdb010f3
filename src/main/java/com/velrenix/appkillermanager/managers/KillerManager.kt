package com.velrenix.appkillermanager.managers

import android.content.Context
import android.content.Intent

/**
 * Gives the vendor settings screen for an action on the running device, when the device is a known one.
 */
object KillerManager {

    enum class Actions {
        ACTION_AUTOSTART,
        ACTION_NOTIFICATIONS,
        ACTION_POWERSAVING
    }

    @JvmStatic
    fun getIntentFromAction(context: Context, action: Actions): Intent? =
        DevicesManager.getDevice()?.getActionIntent(context, action)

    @JvmStatic
    fun isActionAvailable(context: Context, action: Actions): Boolean =
        getIntentFromAction(context, action)?.resolveActivityInfo(context.packageManager, 0)?.exported == true
}
