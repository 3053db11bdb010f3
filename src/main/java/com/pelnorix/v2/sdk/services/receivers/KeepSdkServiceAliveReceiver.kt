/*
 * Retries on a timer until ContextUtils.checkPermissionsForForegroundService passes. Once it
 * passes, this receiver's alarm is cancelled and SdkBootUtils.onBoot runs with false. Otherwise
 * the receiver reschedules itself at SdkSettings.RESTART_SDK_SERVICE_FREQ_IN_MILLIS and checks
 * again on the next delivery.
 */
package com.pelnorix.v2.sdk.services.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.utils.AlarmManagerUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.SdkBootUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

class KeepSdkServiceAliveReceiver : BroadcastReceiver() {

    private val tag = KeepSdkServiceAliveReceiver::class.java.simpleName


    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        onReceive0(context)
    }

    private fun onReceive0(context: Context) {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "Got intent")
        val pi = ContextUtils.createPendingIntent(context, KeepSdkServiceAliveReceiver::class.java)
        if (ContextUtils.checkPermissionsForForegroundService(context)) {
            // Cancels with the PendingIntent built for this receiver, which ends the retry loop
            // once the check succeeds.
            AlarmManagerUtils.cancelEvents(context, pi)
            SdkBootUtils.onBoot(context, false)
        } else AlarmManagerUtils.reinitIfKitkatOrOlder(context, pi, SdkSettings.RESTART_SDK_SERVICE_FREQ_IN_MILLIS)
    }
}
