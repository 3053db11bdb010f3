/*
 * Turns device and SDK events (wifi, GPS, charger, power saving, track start and end, SDK enable
 * and login changes, clock changes, service-issue broadcasts and a repeating alarm) into heartbeat
 * messages on a Handler bound to the given looper. Each event calls putQueue, which drops the
 * event when the token is null or empty and otherwise sends a Message carrying the reason as obj
 * and the token in a "token" bundle entry. handleMessage builds the heartbeat, hands it to
 * SdkHandlerQueue to save and send, and then reschedules or cancels the regular alarm. destroy
 * unregisters the receivers, clears pending messages and quits the looper.
 */
package com.pelnorix.v2.sdk.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SdkChangeReceiver
import com.pelnorix.v2.sdk.model.prefs.change_receivers.TrackStartedReceiver
import com.pelnorix.v2.sdk.server.model.HeartbeatReason
import com.pelnorix.v2.sdk.utils.AlarmManagerUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.HandlerUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import com.pelnorix.v2.sdk.utils.model.HeartbeatUtils
import com.pelnorix.v2.sdk.utils.model.TrackUtils

/**
 * Messages are handled on the thread of the looper passed in, so handleMessage and the posted
 * callbacks below all run on that one thread.
 */
class HeartbeatsController(
    val context: Context,
    looper: Looper,
    val queue: SdkHandlerQueue,
    val settings: SdkSettings,
    val database: Database
) : Handler(looper) {

    private val tag = "HeartbeatsController"

    //heartbeats ids
    internal val msgHeartbeatRegular = 101
    internal val msgHeartbeatTrack = 102
    internal val msgHeartbeatCharger = 103
    internal val msgHeartbeatGps = 104
    internal val msgHeartbeatWifi = 105
    internal val msgHeartbeatSdkEnable = 106
    /**
     * Shares id 106 with SDK enable, so handleMessage can only tell these two apart by the
     * HeartbeatReason in msg.obj.
     */
    internal val msgHeartbeatPowerSavingSwitched = msgHeartbeatSdkEnable
    internal val msgHeartbeatSystemClockChanged = 107
    internal val msgHeartbeatLoginLogout = 108
    internal val msgHeartbeatDisableWithUpload = 110

    /**
     * Used for service-issue broadcasts, whose reason text comes from the intent extra.
     */
    internal val msgHeartbeatCustom = 120

    /**
     * Only isWifi picks the reason; isConnected does not affect it.
     */
    internal val wifiChangeReceiver = ContextUtils.registerWifiChangeReceiver(context, { isWifi, isConnected ->
        val reason = if (isWifi) HeartbeatReason.WIFI_START else HeartbeatReason.WIFI_LOST
        putQueue(msgHeartbeatWifi, reason, settings.getDeviceId())
    })

    internal val gpsChangeReceiver = ContextUtils.registerGpsChangeReceiver(context, { isGpsEnabled ->
        val reason = if (isGpsEnabled) HeartbeatReason.GPS_START else HeartbeatReason.GPS_LOST
        putQueue(msgHeartbeatGps, reason, settings.getDeviceId())
    })

    /**
     * Connect and disconnect share id 103 and differ only in reason.
     */
    internal val chargerConnectedReceiver = ContextUtils.registerChargerConnectedReceiver(context, {
        putQueue(msgHeartbeatCharger, HeartbeatReason.CHARGING_START, settings.getDeviceId())
    })

    internal val chargerDisconnectedReceiver = ContextUtils.registerChargerDisconnectedReceiver(context, {
        putQueue(msgHeartbeatCharger, HeartbeatReason.CHARGING_END, settings.getDeviceId())
    })

    //fires every SdkSettings.HEARTBEATS_FREQ_IN_MILLIS millis
    internal val regularHeartbeatReceiver = object : BroadcastReceiver() {
        // Each alarm delivery queues a REGULAR heartbeat and then passes a PendingIntent for the
        // same action back to AlarmManagerUtils with the heartbeat period.
        override fun onReceive(c: Context?, intent: Intent?) {
            putQueue(msgHeartbeatRegular, HeartbeatReason.REGULAR, settings.getDeviceId())
            val pendingIntent = ContextUtils.createPendingIntentWithAction(context, regularHeartbeatAction)
            AlarmManagerUtils.reinitIfKitkatOrOlder(context, pendingIntent, SdkSettings.HEARTBEATS_FREQ_IN_MILLIS)
        }
    }

    /**
     * Both callbacks are wrapped in post so they run on the handler thread, the same thread that
     * reads and writes lastKnownToken.
     */
    internal val sdkChangeReceiver: SdkChangeReceiver = SdkChangeReceiver(settings, { sdkIsRunning ->
        post {
            if (sdkIsRunning) {
                // Sent with the regular id, so handleMessage leaves the alarm untouched for enable
                // and disable heartbeats.
                putQueue(msgHeartbeatRegular, HeartbeatReason.SDK_ENABLED_BY_USER, settings.getDeviceId())
            } else {
                putQueue(msgHeartbeatRegular, HeartbeatReason.SDK_DISABLED_BY_USER, settings.getDeviceId())
            }
        }
    }, { token ->
        post {
            // Logout is sent with the previously stored token, because the new token is empty and
            // putQueue would otherwise drop the heartbeat.
            if (token.isNullOrEmpty()) {
                putQueue(msgHeartbeatLoginLogout, HeartbeatReason.LOG_OUT, lastKnownToken)
            } else {
                // Stored before queuing, so a later logout reports this token.
                this.lastKnownToken = token
                putQueue(msgHeartbeatLoginLogout, HeartbeatReason.LOG_IN, lastKnownToken)
            }
        }
    })

    internal val powerSavingModeReceiver = ContextUtils.registerPowerSavingStateReceiver(context, {
        putQueue(msgHeartbeatPowerSavingSwitched, HeartbeatReason.POWER_SAVING_MODE_SWITCHED, settings.getDeviceId())
    })

    internal val trackStartedReceiver = TrackStartedReceiver(context, { isStarted ->
        val reason = if (isStarted) HeartbeatReason.TRACK_START else HeartbeatReason.TRACK_END
        putQueue(msgHeartbeatTrack, reason, settings.getDeviceId())
    })

    internal val systemClockChangedHeartbeatReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            putQueue(msgHeartbeatSystemClockChanged, HeartbeatReason.SYSTEM_CLOCK_CHANGED, settings.getDeviceId())
        }
    }

    internal val sdkServiceIssueHeartbeatReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            // getString returns the default when the key is absent, and the elvis covers a null
            // intent or extras, so reasonName is never null.
            val reasonName = intent?.extras?.getString(SDK_SERVICE_ISSUE_EXTRA, SDK_SERVICE_ISSUE_DEFAULT_REASON)
                ?: SDK_SERVICE_ISSUE_DEFAULT_REASON
            putQueue(msgHeartbeatCustom, HeartbeatReason.CUSTOM(reasonName), settings.getDeviceId())
        }
    }

    /**
     * Starts as the device id, so a logout before any login callback still has a token to report.
     */
    private var lastKnownToken: String? = settings.getDeviceId()

    /**
     * Kotlin runs property initializers in declaration order before this block, so the other
     * receivers above are already registered here. The alarm is started only when a device id
     * exists and the SDK is enabled; otherwise it is first armed after a non-regular heartbeat is
     * handled.
     */
    init {
        //listen for regular alarm, system clock change and service issue events
        ContextUtils.registerReceiver(context, regularHeartbeatReceiver, IntentFilter(regularHeartbeatAction))
        ContextUtils.registerReceiver(context, systemClockChangedHeartbeatReceiver, IntentFilter(SYSTEM_CLOCK_CHANGED_ACTION))
        ContextUtils.registerReceiver(context, sdkServiceIssueHeartbeatReceiver, IntentFilter(SDK_SERVICE_ISSUE_ACTION))
        if (!TextUtils.isEmpty(settings.getDeviceId()) && settings.isSdkEnable()) {
            putQueue(msgHeartbeatRegular, HeartbeatReason.REGULAR, settings.getDeviceId())
            //schedule the next regular heartbeat
            reInitRegularHeartbeats()
        }
    }

    /**
     * The PendingIntent is rebuilt from the same action string, so it matches the one that was
     * scheduled.
     */
    private fun cancelRegularHeartbeats() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "cancel regular heartbeats timer")
        AlarmManagerUtils.cancelEvents(context,
            ContextUtils.createPendingIntentWithAction(context, regularHeartbeatAction))
    }

    fun destroy() {
        sdkChangeReceiver.unregisterListeners()
        ContextUtils.unregisterReceivers(context, wifiChangeReceiver)
        ContextUtils.unregisterReceivers(context, gpsChangeReceiver)
        ContextUtils.unregisterReceivers(context, chargerConnectedReceiver)
        ContextUtils.unregisterReceivers(context, chargerDisconnectedReceiver)
        // The track receiver is removed through the local-receiver helper, unlike the others.
        ContextUtils.unregisterLocalReceiver(context, trackStartedReceiver)
        ContextUtils.unregisterReceivers(context, regularHeartbeatReceiver)
        ContextUtils.unregisterReceivers(context, powerSavingModeReceiver)
        ContextUtils.unregisterReceivers(context, systemClockChangedHeartbeatReceiver)
        ContextUtils.unregisterReceivers(context, sdkServiceIssueHeartbeatReceiver)

        // Drops every queued heartbeat and every pending posted callback before the looper stops.
        removeCallbacksAndMessages(null)
        HandlerUtils.quitLooper(looper)
    }

    //cancels alarm & registers it again
    private fun reInitRegularHeartbeats() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "Reinit regular heartbeats timer")
        AlarmManagerUtils.reinitAlarmEvents(context, ContextUtils.createPendingIntentWithAction(context, regularHeartbeatAction), SdkSettings.HEARTBEATS_FREQ_IN_MILLIS)
    }

    /**
     * The unsent track count is read from the database on the handler thread at the moment the
     * heartbeat is built.
     */
    private fun saveHeartBeat(reason: HeartbeatReason) {
        val heartbeatsRequest = HeartbeatUtils.createHeartbeat(
            context, settings, reason.value, TrackUtils.getUnsentTracksCount(database)
        )
        //queue the heartbeat for saving
        queue.putQueueSaveNewHeartbeat(reason.value, heartbeatsRequest)
    }

    private fun sendHeartbeats(token: String) {
        queue.putQueueSendHeartbeats(token)
    }

    /**
     * Runnables from post are run by Handler.dispatchMessage and never reach here, so msg.obj here
     * is the HeartbeatReason that putQueue set.
     */
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        Log.d(tag, "handleMessage: what==" + msg.what)
        val bundle = msg.peekData()
        val reason: HeartbeatReason = msg.obj as HeartbeatReason
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "Heartbeat \"${reason.value}\"")
        // The non-null assertion holds for messages from putQueue, which only sends a non-empty
        // token.
        val token = bundle.getString("token")!!
        saveHeartBeat(reason)
        sendHeartbeats(token)
        // For example, CHARGING_START (id 103) reschedules the alarm, LOG_OUT (id 108) cancels it,
        // and REGULAR or SDK_DISABLED_BY_USER (id 101) leaves it as it is.
        if (msg.what != msgHeartbeatRegular) {
            if (msg.what == msgHeartbeatLoginLogout
                && reason.value.equals(HeartbeatReason.LOG_OUT.value, ignoreCase = true)
            ) {
                cancelRegularHeartbeats()
            } else {
                //schedule the next regular heartbeat
                reInitRegularHeartbeats()
            }
        }
    }

    /**
     * The callers in this class never pass a delay, so every heartbeat here is sent at once.
     */
    internal fun putQueue(id: Int, value: HeartbeatReason, token: String?, delay: Long = 0) {
        if (!token.isNullOrEmpty()) {
            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "putQueue(id:$id, reason:${value.value}, delay:$delay")
            // Message.obtain sets this handler as target, id as what and the reason as obj.
            val msg = Message.obtain(this@HeartbeatsController, id, value)
            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "sendMessageDelayed($delay)")
            val bundle = Bundle()
            bundle.putString("token", token)
            msg.data = bundle
            sendMessageDelayed(msg, delay)
        } else SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.CORE, tag, "Heartbeat \"${value.value}\"(delay=$delay) ignored, token is empty")
    }

    /**
     * These strings are the IntentFilter actions and the extra key the receivers listen for; the
     * default reason is used when a service-issue broadcast carries no extra.
     */
    companion object {
        const val regularHeartbeatAction = "ACTION.HEARTBEAT.REGULAR"
        const val SDK_SERVICE_ISSUE_ACTION = "SDK_SERVICE_ISSUE_ACTION"
        const val SDK_SERVICE_ISSUE_EXTRA = "SDK_SERVICE_ISSUE_EXTRA"
        const val SDK_SERVICE_ISSUE_DEFAULT_REASON = "SDK Service didn't start"
        const val SYSTEM_CLOCK_CHANGED_ACTION = "SYSTEM_CLOCK_CHANGED_ACTION"
    }
}
