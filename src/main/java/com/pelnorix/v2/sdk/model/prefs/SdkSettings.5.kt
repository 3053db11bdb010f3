package com.pelnorix.v2.sdk.model.prefs

import android.content.Context
import android.content.Intent

internal class SdkSettings(private val context: Context): BaseSettings() {

    fun getIntentForNotification(): Intent? {
        // A missing entry falls back to NULL_STRING. Only a non-blank stored string is parsed, so
        // a cleared entry yields null. parseUri throws on a malformed stored string.
        val intentString = preferences.getString(NOTIFICATION_INTENT, NULL_STRING) as String
        return if (intentString.isNotBlank()) Intent.parseUri(intentString, 0) else null
    }

    /**
     * Flag 0 here must match the flag 0 in parseUri, or the stored string will not parse back into
     * the same Intent.
     */
    fun setIntentForNotification(intent: Intent) {
        set(NOTIFICATION_INTENT, intent.toUri(0))
    }

    /**
     * This stores the getter's fallback value instead of removing the key, so a cleared entry
     * reads the same as one never set.
     */
    fun clearIntentForNotification() {
        set(NOTIFICATION_INTENT, NULL_STRING)
    }

    /**
     * These key strings name entries that persist across launches.
     */
    companion object {
        val KEY_DEVICE_ID = "com.pelnorix.DEVICE_ID"
        val KEY_SENSORS_FULL = "com.pelnorix.SENSORS_FULL"
        val KEY_STOP_TRACKING_TIMEOUT = "com.pelnorix.STOP_TRACKING_TIMEOUT"
        val KEY_ACCURACY = "com.pelnorix.ACCURACY"
        val KEY_AUTOSTART_ON = "com.pelnorix.AUTOSTART_ON"
        val KEY_ELM_ENABLED = "com.pelnorix.ELM_ENABLED"
        val KEY_TRACKING_ENABLED = "com.pelnorix.TRACKING_ENABLED"
        val KEY_PARKING_LOCATION = "com.pelnorix.PARKING_LOCATION"
        val KEY_TRACK_COUNT = "com.pelnorix.TRACK_COUNT"
        val KEY_NEED_SEND_LOGS = "com.pelnorix.NEED_SEND_LOGS"
        val KEY_SDK_ENABLED = "com.pelnorix.SDK_ENABLED"
        val KEY_SDK_BLOCKED = "com.pelnorix.SDK_BLOCKED"
        val KEY_IS_MOCK_LOCATION = "com.pelnorix.IS_MOCK_LOCATION"

        val KEY_SDK_MANUAL_ENABLED = "com.pelnorix.SDK_MANUAL_ENABLED"
        val KEY_ACCUMULATED_DISTANCE = "com.pelnorix.ACCUMULATED_DISTANCE"
        val KEY_ACCUMULATED_TIMING = "com.pelnorix.ACCUMULATED_TIMING"
        val KEY_INSURANCE_ON = "com.pelnorix.INSURANCE_ON"

        val KEY_HF_ON = "com.pelnorix.HF_ON"
        val KEY_AD_ON = "com.pelnorix.AD_ON"
        val KEY_LOGGING_ENABLED = "com.pelnorix.KEY_LOGGING_ENABLED"
        val KEY_AD_ID = "com.pelnorix.AD_ID"
        val GPS_INTERVAL_HZ = "com.pelnorix.GPS_INTERVAL_HZ"
        val GPS_FASTEST_INTERVAL_HZ = "com.pelnorix.GPS_FASTEST_INTERVAL_HZ"
        val GYRO_RATE_HZ = "com.pelnorix.GYRO_RATE_HZ"
        val ACCELER_RATE_HZ = "com.pelnorix.ACCELER_RATE_HZ"

        val PARKING_LOCATION_ACCURACY_METERS = 15f
        val TRACKING_LOCATION_ACCURACY_METERS = 15f

        val KEY_ELM_DEVICE_CONNECTED = "com.pelnorix.KEY_ELM_DEVICE_CONNECTED"
        val KEY_ELM_DEVICE_CONNECTED_TIME = "com.pelnorix.KEY_ELM_DEVICE_CONNECTED_TIME"
        val KEY_VEHICLE_DEVICE_REGISTERED_MAC = "com.pelnorix.KEY_VEHICLE_DEVICE_REGISTERED_MAC"
        val KEY_ELM_REQUEST_FREQ_SETT = "com.pelnorix.KEY_ELM_REQUEST_FREQ_SETT"

        val KEY_TAGS_INTENT = "com.pelnorix.TAGS_INTENT"
        val KEY_TRACKING_EVENTS_INTENT = "com.pelnorix.KEY_TRACKING_EVENTS_INTENT"
        val NOTIFICATION_INTENT = "com.pelnorix.NOTIFICATION_INTENT"

        /**
         * Release builds wait 3,600,000 ms (60 × 60 × 1000) between heartbeats, while debug builds
         * wait only 60,000 ms. The two intervals below switch on the same flag.
         */
        val HEARTBEATS_FREQ_IN_MILLIS = if (BuildConfig.DEBUG) 1 * 60 * 1000L else 60 * 60 * 1000L
        val REINIT_SDK_FREQ_IN_MILLIS = if (BuildConfig.DEBUG) 5 * 60 * 1000L else 10 * 60 * 1000L
        val RESTART_SDK_SERVICE_FREQ_IN_MILLIS = if (BuildConfig.DEBUG) 1 * 60 * 1000L else 15 * 60 * 1000L

        val KEY_RTD_PROTOCOL = "com.pelnorix.KEY_RTD_PROTOCOL"
        val KEY_RTD_SERVER = "com.pelnorix.KEY_RTD_SERVER"
        val KEY_RTD_PORT = "com.pelnorix.KEY_RTD_PORT"
        val KEY_RTD_ODOMETER = "com.pelnorix.KEY_RTD_ODOMETER"
        val KEY_RTD_ACTIVE_TIME_PERIOD = "com.pelnorix.KEY_RTD_ACTIVE_TIME_PERIOD"
        val KEY_RTD_ACTIVE_RADIUS_PERIOD =
            "com.pelnorix.KEY_RTD_ACTIVE_RADIUS_PERIOD"
        val KEY_RTD_ACTIVE_SEND_VOLUME_PACK =
            "com.pelnorix.KEY_RTD_ACTIVE_SEND_VOLUME_PACK"
        val KEY_RTD_PASSIVE_TIME_PERIOD =
            "com.pelnorix.KEY_RTD_PASSIVE_TIME_PERIOD"
        val KEY_RTD_PASSIVE_RADIUS_PERIOD =
            "com.pelnorix.KEY_RTD_PASSIVE_RADIUS_PERIOD"
        val KEY_RTD_PASSIVE_SEND_VOLUME_PACK =
            "com.pelnorix.KEY_RTD_PASSIVE_SEND_VOLUME_PACK"
        /**
         * These three keys carry a different prefix from the rest. Any change to a key string
         * leaves earlier stored values unreachable under the new name.
         */
        val KEY_RTD_IMEI = "com.raxelesl.links.dwv1.KEY_RTD_IMEI"
        val KEY_RTD_ENABLED = "com.raxelesl.links.dwv1.KEY_RTD_ENABLED"
        val KEY_RTD_USE_SERVER_CONFIG = "com.raxelesl.links.dwv1.KEY_RTD_USE_SERVER_CONFIG"
        val KEY_IS_MANUAL_START_ENABLED = "com.pelnorix.IS_MANUAL_START_ENABLED"
        val KEY_IS_STANDARD_START_ENABLED = "com.pelnorix.IS_STANDARD_START_ENABLED"
        val KEY_IS_ELM_START_ENABLED = "com.pelnorix.IS_ELM_START_ENABLED"
        val KEY_IS_SCHEDULE_ENABLED = "com.pelnorix.IS_SCHEDULE_ENABLED"
        val KEY_START_REASONS_SCHEDULE = "com.pelnorix.START_REASONS_SCHEDULE"

        val KEY_DISABLE_SDK_AFTER_UPLOAD = "com.pelnorix.KEY_DISABLE_SDK_AFTER_UPLOAD"

        val STILL_THRESHOLD_PERC = 40 //value in %

        val KEY_SPEED_LIMIT = "com.pelnorix.SPEED_LIMIT"
        val KEY_SPEED_LIMIT_TIMEOUT_MS = "com.pelnorix.SPEED_LIMIT_TIMEOUT_MS"

        val KEY_RTT_FREQUENCY_SECONDS = "com.pelnorix.KEY_RTT_FREQUENCY_SECONDS"
        val KEY_RTT_DISTANCE_METERS = "com.pelnorix.KEY_RTT_DISTANCE_METERS"
        val KEY_RTT_ACCURACY_METERS = "com.pelnorix.KEY_RTT_ACCURACY_METERS"
        val KEY_RTT_ENABLE = "com.pelnorix.KEY_RTT_ENABLE"


        val KEY_IS_POWER_MANAGEMENT_SETTINGS_SHOWN = "com.pelnorix.IS_POWER_MANAGEMENT_SETTINGS_SHOWN"
        val KEY_IS_AUTOSTART_SETTINGS_SHOWN = "com.pelnorix.IS_AUTOSTART_SETTINGS_SHOWN"
        val KEY_IS_NOTIFICATION_SETTINGS_SHOWN = "com.pelnorix.IS_NOTIFICATION_SETTINGS_SHOWN"
        val RTT_MIN_ACCURACY_METERS = 10f

        /**
         * Each static setter builds a fresh SdkSettings for the given context and runs its writes
         * inside executeTransaction, so callers never hold an instance.
         */
        private fun setValue(context: Context, block: SdkSettings.() -> Unit) {
            val settings = SdkSettings(context)
            settings.executeTransaction { settings.block() }
        }

        fun clear(context: Context) {
            val settings = SdkSettings(context)
            // This wipes every key in these preferences, including the device id and the
            // notification intent. apply() commits asynchronously.
            settings.executeTransaction { settings.preferences.edit().clear().apply() }
        }

        // device id
        fun setDeviceId(context: Context, value: String) = setValue(context) {
            set(KEY_DEVICE_ID, value)
        }

        fun setSdkEnabled(context: Context, value: Boolean) = setValue(context) {
            set(KEY_SDK_ENABLED, value)
        }

        /**
         * The key is kept and overwritten with NULL_STRING rather than removed.
         */
        fun clearDeviceId(context: Context) = setValue(context) {
            set(KEY_DEVICE_ID, NULL_STRING)
        }

        fun setTrackingEnable(context: Context, value: Boolean) = setValue(context) {
            set(KEY_TRACKING_ENABLED, value)
        }

        fun setAutoStartTrackingEnable(context: Context, value: Boolean) = setValue(context) {
            set(KEY_AUTOSTART_ON, value)
        }
    }
}
