package com.velrenix.appkillermanager.devices

import android.content.Context
import android.content.Intent
import com.velrenix.appkillermanager.managers.KillerManager.Actions

/**
 * The power screen takes the app by package and label, and answers the user's choice in the
 * "user_configure" extra ("no_restrict" when background work is allowed).
 */
class Xiaomi : DeviceAbstract(
    "Xiaomi",
    powerSaving = "com.miui.powerkeeper/.ui.HiddenAppsConfigActivity",
    autoStart = "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
    names = listOf("Xiaomi", "Redmi", "POCO")
) {
    override fun getActionIntent(context: Context, action: Actions): Intent? =
        super.getActionIntent(context, action)?.apply {
            if (action == Actions.ACTION_POWERSAVING) {
                putExtra("package_name", context.packageName)
                putExtra("package_label", context.applicationInfo.loadLabel(context.packageManager))
            }
        }
}
