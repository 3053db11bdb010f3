/*
 * Starts or restarts the tracking SDK while holding a wake lock, but only if SdkSettings marks it
 * enabled. An already initialized TrackingApi is asked through its queue to restart its service.
 * Otherwise it is initialized from stored settings, with high-level defaults for unset values.
 * Sending tracks can optionally be enqueued afterwards. Any throwable is printed and swallowed,
 * and the wake lock is released in finally on every path.
 */
package com.pelnorix.v2.sdk.utils

import android.content.Context
import android.os.PowerManager
import com.pelnorix.v2.sdk.Settings
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.prefs.BaseSettings
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

object SdkBootUtils {

    val tag = "SdkBootUtils"

    fun onBoot(context: Context, sendTracks: Boolean = true) {
        // The lock is declared outside try so that finally can release it, even when acquisition
        // throws and it stays null.
        var wakeLock: PowerManager.WakeLock? = null
        try {
            wakeLock = WakeLockUtils.acquireWakeLock(context, "alarmManagerWakeLock:keepSdkAliveTag")

            val sdkPrefs = SdkSettings(context)
            if (sdkPrefs.isSdkEnable) {
                tryInitSdk(context, sendTracks)
            } else {
                SdkLogger.getSdkLogger()
                    ?.info(context, ModulesPrefixes.CORE, tag, "sdk not enabled")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            WakeLockUtils.releaseWakeLock(wakeLock)
        }
    }

    private fun tryInitSdk(context: Context, sendTracks : Boolean){

        val sdkSettings = SdkSettings(context)
        val trackingApi = TrackingApi.getInstance()

        // When already initialized, the stored settings are not re-read. Only a service restart is
        // queued.
        if(trackingApi.isInitialized){
            trackingApi.queue.putQueueRestartSdkService()

            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "isInitialized - tracking enabled=${trackingApi.isSdkEnabled}")
        } else {
            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "is NOT Initialized - calling initialize()")

            val storedAccuracyTime = sdkSettings.accuracy
            val storedStopTrackingTime = sdkSettings.stopTrackingTimeout

            // INT_NULL_VALUE marks a value never stored. For example, an unset accuracy becomes
            // Settings.accuracyHigh, while a stored value is passed through unchanged.
            val accuracyToUse = if (storedAccuracyTime == BaseSettings.INT_NULL_VALUE) Settings.accuracyHigh else storedAccuracyTime
            val autoStart = sdkSettings.isAutoStartOn

            val stopTrackingTimeToUse = if (storedStopTrackingTime == BaseSettings.INT_NULL_VALUE) Settings.stopTrackingTimeHigh else storedStopTrackingTime

            val hfFeatureEnabled = sdkSettings.isHfFeatureEnabled
            val elmFeatureEnabled = sdkSettings.isElmFeatureEnabled

            trackingApi.initialize(context,
                Settings(
                    stopTrackingTimeout = stopTrackingTimeToUse,
                    accuracy = accuracyToUse,
                    autoStartOn = autoStart,
                    hfOn = hfFeatureEnabled,
                    elmOn = elmFeatureEnabled,
                    adOn = sdkSettings.isAdFeatureOn)
            )
        }

        // This runs in both branches, after the restart is queued or initialize returns. Pass
        // false to skip the track upload.
        if(sendTracks){
            trackingApi.queue.enqueueSendTracks()
        }
    }
}
