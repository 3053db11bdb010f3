/*
 * Runs the SDK boot path each time this receiver is delivered, then builds a PendingIntent
 * targeting this same receiver and asks AlarmManagerUtils to schedule it again at
 * SdkSettings.REINIT_SDK_FREQ_IN_MILLIS, so each delivery arms the next one.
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

class KeepSdkAliveReceiver : BroadcastReceiver() {

    private val tag = KeepSdkAliveReceiver::class.java.simpleName

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        onReceive0(context)
    }

    /**
     * Takes a non-null context and is internal, so code in the same module can run the boot and
     * reschedule steps without sending a broadcast.
     */
    internal fun onReceive0(context: Context) {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "Got intent")
        SdkBootUtils.onBoot(context)
        val pi = ContextUtils.createPendingIntent(context, KeepSdkAliveReceiver::class.java)
        AlarmManagerUtils.reinitIfKitkatOrOlder(context, pi, SdkSettings.REINIT_SDK_FREQ_IN_MILLIS)
    }
}
