/*
 * Restarts the SDK after the device finishes booting or this app is updated, by passing the
 * broadcast's context to SdkBootUtils.onBoot once the null and action checks pass.
 */
package com.pelnorix.v2.sdk.services.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelnorix.v2.sdk.utils.SdkBootUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

class BootReceiver : BroadcastReceiver() {

    val tag: String = BootReceiver::class.java.simpleName

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "Got intent")
        // Logging happens before this check, so intents without an action are still recorded
        // before being ignored.
        if (intent == null || intent.action.isNullOrEmpty()) return

        // Both action names are compared ignoring case.
        if (intent.action.equals(Intent.ACTION_BOOT_COMPLETED, true) || intent.action.equals(Intent.ACTION_MY_PACKAGE_REPLACED, true)) {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "action ${intent.action}")
            SdkBootUtils.onBoot(context)
        }
    }
}
