package com.pelnorix.v2.sdk.model.prefs.change_receivers

import android.content.SharedPreferences
import com.pelnorix.v2.sdk.model.prefs.SdkSettings

/**
 * Listens to the settings' preferences and calls back, with the new value, each callback whose
 * setting changed. Callbacks run on the thread the preferences notify on (the main thread). The
 * preferences hold their listener weakly, so keep this receiver in a field until
 * unregisterListeners(). The ELM-feature callback is passed under three names; each is called.
 */
class SdkChangeReceiver(
    private val settings: SdkSettings,
    sdkEnabledListener: ((Boolean) -> Unit)? = null,
    deviceIdListener: ((String?) -> Unit)? = null,
    rttDistanceListener: ((Long) -> Unit)? = null,
    rttFrequencyListener: ((Long) -> Unit)? = null,
    rttAccuracyListener: ((Long) -> Unit)? = null,
    rttEnableListener: ((Boolean) -> Unit)? = null,
    trackingEnableCallback: ((Boolean) -> Unit)? = null,
    elmFeautureEnabledCallback: ((Boolean) -> Unit)? = null,
    elmFeatureEnabled: ((Boolean) -> Unit)? = null,
    elmFeautureEnabledListener: ((Boolean) -> Unit)? = null,
    enabledRTDCallback: ((Boolean) -> Unit)? = null,
    passiveRTDTimePeriodChangeListener: ((Long) -> Unit)? = null,
    passiveRTDRadiusDisplacementChangeListener: ((Float) -> Unit)? = null,
    onRTDConfigChanged: ((Boolean) -> Unit)? = null
) {

    /** One watched setting: its last seen value and the callback for a new one. */
    private class Watch<T>(private val read: () -> T, private val callback: (T) -> Unit) {
        private var last = read()

        fun check() {
            val value = read()
            if (value != last) {
                last = value
                callback(value)
            }
        }
    }

    private val watches = listOfNotNull(
        sdkEnabledListener?.let { Watch({ settings.isSdkEnable }, it) },
        deviceIdListener?.let { Watch({ settings.deviceId }, it) },
        rttDistanceListener?.let { Watch({ settings.rttMinDistanceMeters }, it) },
        rttFrequencyListener?.let { Watch({ settings.rttFrequencySecs }, it) },
        rttAccuracyListener?.let { Watch({ settings.rttAccuracyMeters }, it) },
        rttEnableListener?.let { Watch({ settings.isRttEnabled() }, it) },
        trackingEnableCallback?.let { Watch({ settings.isTrackingEnable }, it) },
        elmFeautureEnabledCallback?.let { Watch({ settings.isElmFeatureEnabled }, it) },
        elmFeatureEnabled?.let { Watch({ settings.isElmFeatureEnabled }, it) },
        elmFeautureEnabledListener?.let { Watch({ settings.isElmFeatureEnabled }, it) },
        enabledRTDCallback?.let { Watch({ settings.isRTDEnabled }, it) },
        passiveRTDTimePeriodChangeListener?.let { Watch({ settings.rtdPassiveTimePeriod }, it) },
        passiveRTDRadiusDisplacementChangeListener?.let { Watch({ settings.rtdPassiveRadiusChange }, it) },
        onRTDConfigChanged?.let { Watch({ settings.enableRealTimeLocationSmart }, it) }
    )

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        watches.forEach { it.check() }
    }

    init {
        settings.preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterListeners() {
        settings.preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
