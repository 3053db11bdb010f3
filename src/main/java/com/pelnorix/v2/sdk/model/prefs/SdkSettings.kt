/*
 * Keeps the SDK's settings in one named SharedPreferences store and exposes them as typed
 * properties and get/set functions. Plain values go through BaseSettings.set and the typed
 * SharedPreferences getters. A save() delegate covers many flags and strings, and nullable or
 * structured values (the schedule, SDK config, heartbeat values, logging date) are stored as Gson
 * JSON strings. The companion's setters open a fresh SdkSettings on a Context and run their write
 * inside executeTransaction. Many settings can be reached through two or three accessors that
 * share one key, so their types and defaults must agree.
 */
package com.pelnorix.v2.sdk.model.prefs

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.google.gson.Gson
import com.pelnorix.v2.sdk.SdkHandlerQueue.StartReasons
import com.pelnorix.v2.sdk.extensions.fromUnit
import com.pelnorix.v2.sdk.model.databaseRTD.adapters.DistanceUnit
import com.pelnorix.v2.sdk.model.realtime.configuration.LocationConfig
import com.pelnorix.v2.sdk.model.realtime.configuration.RTDConfiguration
import com.pelnorix.v2.sdk.model.realtime.enums.RTDProtocol
import com.pelnorix.v2.sdk.server.model.start_reasons.Schedule
import com.pelnorix.v2.sdk.server.model.start_reasons.ScheduleInterval
import com.pelnorix.v2.sdk.server.model.response.HeartbeatResponse
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Every key constant below names an entry in this one store. Changing a key string leaves values
 * already saved under the old string unread, and every getter falls back to its default.
 */
private const val SDK_PREFS_NAME = "com.pelnorix.android.tracking.data.prefs.raxel.traking"

private const val KEY_TRACKING_EVENTS_INTENT = "SharePreferencesModule.tracking_events_receiver_intent"
private const val KEY_TAGS_INTENT = "SharePreferencesModule.tags_intent"
private const val NOTIFICATION_INTENT = "SharePreferencesModule.notification_intent"
private const val KEY_DEVICE_ID = "SharePreferencesModule.deviceId"
private const val KEY_SENSORS_FULL = "SharePreferencesModule.sensors.full"
private const val KEY_STOP_TRACKING_TIMEOUT = "SharePreferencesModule.stop.tracking.timeout"
private const val KEY_ACCURACY = "SharePreferencesModule.accuracy"
private const val KEY_AUTOSTART_ON = "SharePreferencesModule.autostart.on"
private const val KEY_HF_ON = "SharePreferencesModule.hf.on"
private const val KEY_AD_ON = "SharePreferencesModule.ad.on"
private const val KEY_ELM_ENABLED = "SharePreferencesModule.elm.on"
private const val KEY_TRACKING_ENABLED = "SharePreferencesModule.tracking.enable"
private const val KEY_LOGGING_ENABLED = "SharePreferencesModule.logging.enable"
private const val KEY_PARKING_LOCATION = "SharePreferencesModule.parking.location"
private const val KEY_TRACK_COUNT = "SharePreferencesModule.sdk.track.count"
private const val KEY_NEED_SEND_LOGS = "SharePreferencesModule.need.send.logs"
private const val KEY_SDK_ENABLED = "SharePreferencesModule.sdk.enabled_new"
private const val KEY_SDK_BLOCKED = "SharePreferencesModule.sdk.blocked"
private const val KEY_IS_MOCK_LOCATION = "SharePreferencesModule.sdk.mock.location"
private const val KEY_SDK_MANUAL_ENABLED = "SharePreferencesModule.sdk.manual.enabled"
private const val KEY_AD_ID = "SharePreferencesModule.adId"
private const val KEY_ACCUMULATED_DISTANCE = "SharePreferencesModule.accumulated_distance"
private const val KEY_ACCUMULATED_TIMING = "SharePreferencesModule.timer_start"
private const val KEY_INSURANCE_ON = "SharePreferencesModule.insurance_on"
private const val KEY_RTT_FREQUENCY_SECONDS = "SharePreferencesModule.rtt_frequency_seconds"
private const val KEY_RTT_DISTANCE_METERS = "SharePreferencesModule.rtt_distance_meters"
private const val KEY_RTT_ACCURACY_METERS = "SharePreferencesModule.rtt_accuracy_meters"
private const val KEY_RTT_ENABLE = "SharePreferencesModule.rtt_enable"
private const val KEY_SPEED_LIMIT = "SharePreferencesModule.speed_limit"
private const val KEY_SPEED_LIMIT_TIMEOUT_MS = "SharePreferencesModule.speed_limit_timeout_ms"
private const val GPS_INTERVAL_HZ = "SharePreferencesModule.gps_interval_hz"
private const val GPS_FASTEST_INTERVAL_HZ = "SharePreferencesModule.gps_fastest_interval_hz"
private const val GYRO_RATE_HZ = "SharePreferencesModule.gyro_rate_hz"
private const val ACCELER_RATE_HZ = "SharePreferencesModule.acceler_rate_hz"
private const val KEY_ELM_DEVICE_CONNECTED = "SharePreferencesModule.elm_device_connected"
private const val KEY_ELM_DEVICE_CONNECTED_TIME = "SharePreferencesModule.elm_device_connected_time"
private const val KEY_VEHICLE_DEVICE_REGISTERED_MAC = "SharePreferencesModule.vehicle_device_registered_mac"
private const val KEY_ELM_REQUEST_FREQ_SETT = "SharePreferencesModule.elm_requst_freq_settings"
private const val KEY_IS_POWER_MANAGEMENT_SETTINGS_SHOWN =
    "SharePreferencesModule.extra_power_settings_shown"
private const val KEY_IS_AUTOSTART_SETTINGS_SHOWN = "SharePreferencesModule.extra_autostart_settings_shown"
private const val KEY_IS_NOTIFICATION_SETTINGS_SHOWN =
    "SharePreferencesModule.extra_notification_settings_shown"
private const val KEY_DISABLE_SDK_AFTER_UPLOAD = "SharePreferencesModule.disable_sdk_after_upload"
private const val KEY_RTD_PROTOCOL = "RTDProtocol"
private const val KEY_RTD_SERVER = "KEY_RTD_SERVER"
private const val KEY_RTD_PORT = "KEY_RTD_PORT"
private const val KEY_RTD_ODOMETER = "KEY_RTD_ODOMETER"
private const val KEY_RTD_ACTIVE_TIME_PERIOD = "KEY_RTD_ACTIVE_TIME_PERIOD"
private const val KEY_RTD_ACTIVE_RADIUS_PERIOD = "KEY_RTD_ACTIVE_RADIUS_PERIOD"
private const val KEY_RTD_ACTIVE_SEND_VOLUME_PACK = "KEY_RTD_ACTIVE_SEND_VOLUME_PACK"
private const val KEY_RTD_PASSIVE_TIME_PERIOD = "KEY_RTD_PASSIVE_TIME_PERIOD"
private const val KEY_RTD_PASSIVE_RADIUS_PERIOD = "KEY_RTD_PASSIVE_RADIUS_PERIOD"
private const val KEY_RTD_PASSIVE_SEND_VOLUME_PACK = "KEY_RTD_PASSIVE_SEND_VOLUME_PACK"
private const val KEY_RTD_IMEI = "KEY_RTD_IMEI"
private const val KEY_RTD_ENABLED = "KEY_RTD_ENABLED"
private const val KEY_RTD_USE_SERVER_CONFIG = "KEY_RTD_USE_SERVER_CONFIG"
private const val KEY_IS_MANUAL_START_ENABLED = "KEY_IS_MANUAL_START_ENABLED"
private const val KEY_IS_STANDARD_START_ENABLED = "KEY_IS_STANDARD_START_ENABLED"
private const val KEY_IS_ELM_START_ENABLED = "KEY_IS_ELM_START_ENABLED"
private const val KEY_START_REASONS_SCHEDULE = "KEY_START_REASONS_SCHEDULE"
private const val KEY_IS_SCHEDULE_ENABLED = "KEY_IS_SCHEDULE_ENABLED"
private const val KEY_SDK_CONFIG = "KEY_SDK_CONFIG"
private const val KEY_RTD_ENABLE_SMART = "KEY_RTD_ENABLE_SMART"
private const val KEY_GEOFENCES_ENABLED = "KEY_GEOFENCES_ENABLED"
private const val KEY_BLUETOOTH_BEACONS_ENABLED = "KEY_BLUETOOTH_BEACONS_ENABLED"
private const val KEY_BLUETOOTH_BEACONS_NEARBY_DISTANCE = "KEY_BLUETOOTH_BEACONS_NEARBY_DISTANCE"
private const val KEY_REAL_TIME_LOCATION_ENABLED = "KEY_REAL_TIME_LOCATION_ENABLED"
private const val KEY_REAL_TIME_LOCATION_INTERVAL = "KEY_REAL_TIME_LOCATION_INTERVAL"
private const val KEY_REAL_TIME_LOCATION_ACCURACY = "KEY_REAL_TIME_LOCATION_ACCURACY"
private const val KEY_HEARTBEAT_INTERVAL = "KEY_HEARTBEAT_INTERVAL"
private const val KEY_HEARTBEAT_RESTORE_PERIOD = "KEY_HEARTBEAT_RESTORE_PERIOD"
private const val KEY_HEARTBEAT_SAVE_PERIOD_ON_FAILURE = "KEY_HEARTBEAT_SAVE_PERIOD_ON_FAILURE"
private const val KEY_NEXT_LOGGING_DATE = "KEY_NEXT_LOGGING_DATE"

/**
 * Typed accessors over one preferences store. Each setter writes exactly one key, and a getter
 * must read it with the same type the setter wrote, because a type mismatch on read fails instead
 * of converting.
 * Some settings are called both as a property and as a get/set/is function; the accessors of
 * those properties carry other JVM names (@JvmName) so that both forms compile.
 */
class SdkSettings(val context: Context) : BaseSettings(context, SDK_PREFS_NAME) {

    companion object {
        /**
         * These intervals are in milliseconds. Thirty minutes is 1,800,000 ms and sixty seconds is
         * 60,000 ms.
         */
        val HEARTBEATS_FREQ_IN_MILLIS = TimeUnit.MINUTES.toMillis(30L)
        val REINIT_SDK_FREQ_IN_MILLIS = TimeUnit.MINUTES.toMillis(30L)
        val RESTART_SDK_SERVICE_FREQ_IN_MILLIS = TimeUnit.SECONDS.toMillis(60L)
        const val STILL_THRESHOLD_PERC = 80
        const val PARKING_LOCATION_ACCURACY_METERS = 50.0f
        const val TRACKING_LOCATION_ACCURACY_METERS = 500.0f
        /**
         * These distances are in meters. rttAccuracyMeters also reads RTT_MIN_ACCURACY_METERS as
         * its default, converted to 50L.
         */
        const val RTT_MIN_ACCURACY_METERS = 50.0f

        /**
         * Builds a new SdkSettings over the same named store and runs the block on it inside
         * executeTransaction. A caller holding only a Context can therefore write a setting
         * without keeping an instance.
         */
        private fun setValue(context: Context, block: SdkSettings.() -> Unit) {
            val settings = SdkSettings(context)
            settings.executeTransaction { settings.block() }
        }

        /**
         * Empties the whole store inside a transaction, including delegate keys and JSON entries.
         * Afterwards every getter returns its default until something is written again.
         */
        fun clear(context: Context) {
            val settings = SdkSettings(context)
            settings.executeTransaction { settings.preferences.edit().clear().apply() }
        }

        // device id
        fun setDeviceId(context: Context, value: String) = setValue(context) {
            set(KEY_DEVICE_ID, value)
        }

        /**
         * Writes the same key as the instance setSdkEnable and the isSdkEnable property. Reads
         * then see the new value whichever accessor wrote it.
         */
        fun setSdkEnabled(context: Context, value: Boolean) = setValue(context) {
            set(KEY_SDK_ENABLED, value)
        }

        /**
         * Writes NULL_STRING, the same value getDeviceId uses as its default, so a cleared id
         * reads like one never set.
         */
        fun clearDeviceId(context: Context) = setValue(context) {
            set(KEY_DEVICE_ID, NULL_STRING)
        }

        /**
         * Shares the key with the isTrackingEnable property, which reads true while the key is
         * absent.
         */
        fun setTrackingEnable(context: Context, value: Boolean) = setValue(context) {
            set(KEY_TRACKING_ENABLED, value)
        }

        /**
         * Writes KEY_AUTOSTART_ON, the key behind setAutoStartOn and isAutoStartOn. That property
         * reads true while the key is absent.
         */
        fun setAutoStartTrackingEnable(context: Context, value: Boolean) = setValue(context) {
            set(KEY_AUTOSTART_ON, value)
        }

        /**
         * Each private key from here on backs one save() delegate in the class body. None of these
         * keys carries the SharePreferencesModule prefix of the file-level keys.
         */
        private const val USER_ENABLED_LOCATION = "user_enabled_location"
        private const val USER_DISABLED_LOCATION = "user_disabled_location"
        private const val USER_ENABLED_NOTIFICATIONS = "user_enabled_notifications"
        private const val USER_DISABLED_NOTIFICATIONS = "user_disabled_notifications"
        private const val USER_ENABLED_BACKGROUND_LOCATION = "user_enabled_background_location"
        private const val USER_DISABLED_BACKGROUND_LOCATION = "user_disabled_background_location"
        private const val USER_ENABLED_ACTIVITY_RECOG = "user_enabled_activity_recog"
        private const val USER_DISABLED_ACTIVITY_RECOG = "user_disabled_activity_recog"
        private const val USER_DISABLED_BATTERY_OPT = "user_disabled_battery_opt"
        private const val USER_ENABLED_BATTERY_OPT = "user_enabled_battery_opt"
        private const val ELM_SDK_AVAILABLILTY = "elm_sdk_availability_status"
        private const val ELM_SDK_DEVICES_MACS_HISTORY = "elm_sdk_devices_macs_history"
        private const val USER_DISABLED_LOCATION_BACKGROUND = "user_disabled_location_background"
        private const val USER_ENABLED_WIFI_SATES_FOR_OEM = "user_enabled_wifi_sates_for_oem"
        private const val USER_DISABLED_BT = "user_disabled_bt"

        private const val WEIGHT_FOR_PER_TRIP_PERIODICITY_TIR_DRIVE_WEIGHT =
            "weight_for_per_trip_periodicity_tir_drive_weight"
        private const val WEIGHT_FOR_PER_TRIP_PERIODICITY_TIR_DRIVE_HISTORY =
            "weight_for_per_trip_periodicity_tir_drive_history"

        private const val TRIPS_COUNTER_SCORE_WEIGHT = "trips_counter_score_weight"

        private const val FCM_TOKEN_KEY = "fcm_token"

        private const val PASSED_DEVICE_CHECK_LAST_TIME = "passed_device_check_last_time"


        private const val KEY_ENABLED_DETECTION_SDK_KEY = "key_enabled_detection_sdk_key"
        private const val INITIAL_SERVER_CONFIG_DISABLED_DETECTION =
            "initial_server_config_disabled_detection"
        private const val FRIDAY_PERSONAL_CODE = "friday_personal_code"
        private const val AOA_MODE = "aoa_mode"
        private const val SYNC_DATA_TIMESTAMP = "sync_data_timestamp"

        private const val REQUESTED_ROOM_RPOCESSING = "requested_room_rpocessing"
        private const val OVERRIDE_HOST_FROM_REMOTE_CONFIG_KEY = "override_host_from_remote_config"

        private const val ACCELERATION_UPPER_BOUND = "acceleration_upper_bound"
        private const val TURN_UPPER_BOUND = "turn_upper_bound"

        private const val IS_REMOTE_CONFIG_NEED_TO_UPDATE = "is_remote_config_need_to_update"

        private const val HEART_BEAT_STATUS = "heart_beat_status"
        private const val TS_OF_SERVER_HEARTBEAT = "timestamp_of_server_heart_beat"
        private const val TS_OF_HEARTBEAT_APPEARANCE_ON_BACKEND = "ts_of_heartbeat_appearance"

        private const val VEHICLES_TIME_DATA_VERSION = "vehicles_time_data_version"

        private const val IMPACT_INTERPRETER_URL = "impact_interpreter_url"

        private const val MAPPED_TRIP_SPECS_VERSION = "mapped_trip_specs_version"
        private const val MAPPED_TRIP_SPECS_CHECK_VERSION_TIME =
            "mapped_trip_specs_check_version_time"


        private const val KEY_VEHICLE_LAST_ACTIVATION = "vehicle_last_aktivation"

        private const val SDK_LOGGING_ACTIVATED = "sdk_logging_activated"


        private const val KEY_IS_POWER_MANAGEMENT_SETTINGS_BLOCKED = "KEY_IS_POWER_MANAGEMENT_SETTINGS_BLOCKED"
        private const val KEY_IS_AUTOSTART_SETTINGS_BLOCKED = "KEY_IS_AUTOSTART_SETTINGS_BLOCKED"
        private const val KEY_IS_NOTIFICATION_SETTINGS_BLOCKED = "KEY_IS_NOTIFICATION_SETTINGS_BLOCKED"

        private const val KEY_APP_SET_ID = "KEY_APP_SET_ID"

        private const val NOTIFICATION_CHECK_AND_NEED_TO_SHOW = "NOTIFICATION_CHECK_AND_NEED_TO_SHOW"
    }

    fun setDeviceId(value: String) {
        set(KEY_DEVICE_ID, value)
    }

    fun clearDeviceId() {
        set(KEY_DEVICE_ID, NULL_STRING)
    }

    /**
     * Read back by getStopTrackingTimeout and the stopTrackingTimeout property. Until this runs,
     * both return INT_NULL_VALUE.
     */
    fun setStopTrackingTimeout(value: Int) {
        set(KEY_STOP_TRACKING_TIMEOUT, value)
    }

    /**
     * Backs the accuracy property, which returns INT_NULL_VALUE while the key is absent.
     */
    fun setAccuracy(value: Int) {
        set(KEY_ACCURACY, value)
    }

    fun setAutoStartOn(value: Boolean) {
        set(KEY_AUTOSTART_ON, value)
    }

    fun setHfFeatureOn(value: Boolean) {
        set(KEY_HF_ON, value)
    }

    fun setAdFeatureOn(value: Boolean) {
        set(KEY_AD_ON, value)
    }

    fun setElmFeatureEnabled(value: Boolean) {
        set(KEY_ELM_ENABLED, value)
    }

    fun setSdkEnable(value: Boolean) {
        set(KEY_SDK_ENABLED, value)
    }

    fun setTrackingEnable(value: Boolean) {
        set(KEY_TRACKING_ENABLED, value)
    }

    fun setLoggingEnable(value: Boolean) {
        set(KEY_LOGGING_ENABLED, value)
    }

    fun setInsuranceOn(value: Boolean) {
        set(KEY_INSURANCE_ON, value)
    }

    fun setAdvertisingId(value: String) {
        set(KEY_AD_ID, value)
    }

    fun clearAdvertisingId() {
        set(KEY_AD_ID, NULL_STRING)
    }

    /**
     * Stored as a Long and read by rttFrequencySecs with getLong, which gives 30 while the key is
     * absent.
     */
    fun setRttFrequencySecs(value: Long) {
        set(KEY_RTT_FREQUENCY_SECONDS, value)
    }

    /**
     * Read by rttMinDistanceMeters, which gives 50 while the key is absent.
     */
    fun setRttDistanceMeters(value: Long) {
        set(KEY_RTT_DISTANCE_METERS, value)
    }

    /**
     * Read by rttAccuracyMeters, which gives 50 while the key is absent.
     */
    fun setRttAccuracyMeters(value: Long) {
        set(KEY_RTT_ACCURACY_METERS, value)
    }

    /**
     * Read by isRttEnabled, which gives false while the key is absent.
     */
    fun setRttEnable(value: Boolean) {
        set(KEY_RTT_ENABLE, value)
    }

    /**
     * Shares KEY_SPEED_LIMIT with the speedLimit delegate. Both must write a Float, because the
     * delegate casts the raw stored value to Float.
     */
    fun setSpeedLimit(value: Float) {
        set(KEY_SPEED_LIMIT, value)
    }

    /**
     * Read back by speedLimitTimeoutMs, which gives 10,000 ms while the key is absent.
     */
    fun setSpeedLimitTimeoutMs(value: Long) {
        set(KEY_SPEED_LIMIT_TIMEOUT_MS, value)
    }

    /**
     * Stored as a Float in Hz. gpsIntervalInHz reads it and gives 10 while the key is absent.
     */
    fun setGpsIntervalInHz(value: Float) {
        set(GPS_INTERVAL_HZ, value)
    }

    fun setGpsFastestIntervalInHz(value: Float) {
        set(GPS_FASTEST_INTERVAL_HZ, value)
    }

    /**
     * Stored as an Int and read by gyroRateInHz, which gives 60 while the key is absent.
     */
    fun setGyroRateInHz(value: Int) {
        set(GYRO_RATE_HZ, value)
    }

    /**
     * Uses the same key and Int type as the accelerometerRateInHz property, so either accessor
     * sees the other's writes.
     */
    fun setAccelerometerRateInHz(value: Int) {
        set(ACCELER_RATE_HZ, value)
    }

    /**
     * Writes NULL_STRING, the default vehiclesAndDeviceMacAddresses also returns for an absent
     * key.
     */
    fun clearVehiclesAndDeviceMacAddresses() {
        set(KEY_VEHICLE_DEVICE_REGISTERED_MAC, NULL_STRING)
    }

    fun setVehiclesAndDeviceMacAddresses(value: String) {
        set(KEY_VEHICLE_DEVICE_REGISTERED_MAC, value)
    }

    // elm stuff
    fun setElmDeviceConnectedStatus(value: Boolean) {
        set(KEY_ELM_DEVICE_CONNECTED, value)
    }

    /**
     * Resets the value to 0L, the same value elmDeviceConnectedTimestamp returns when nothing is
     * stored.
     */
    fun clearElmDeviceConnectedTimestamp() {
        set(KEY_ELM_DEVICE_CONNECTED_TIME, 0L)
    }

    fun setElmDeviceConnectedTimestamp(value: Long) {
        set(KEY_ELM_DEVICE_CONNECTED_TIME, value)
    }

    /**
     * Writes NULL_STRING, the default elmRequestsFrequencySettings also returns for an absent key.
     */
    fun clearElmRequestsFrequencySettings() {
        set(KEY_ELM_REQUEST_FREQ_SETT, NULL_STRING)
    }

    fun setElmRequestsFrequencySettings(value: String) {
        set(KEY_ELM_REQUEST_FREQ_SETT, value)
    }

    /**
     * If getString yields null, the elvis operator throws a NullPointerException rather than
     * returning null. Callers therefore always receive a non-null String or an exception.
     */
    fun getDeviceId(): String =
        preferences.getString(KEY_DEVICE_ID, NULL_STRING)
            ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")

    /**
     * Returns INT_NULL_VALUE until setStopTrackingTimeout or the property setter has run.
     */
    fun getStopTrackingTimeout(): Int = preferences.getInt(KEY_STOP_TRACKING_TIMEOUT, INT_NULL_VALUE)

    /**
     * The getter is renamed because getDeviceId() already holds the JVM name getDeviceId.
     */
    val deviceId: String
        @JvmName("deviceIdValue")
        get() = getDeviceId()

    /**
     * The default getter name isSdkEnable() would clash with the function below, and the default
     * setter name would clash with setSdkEnable(Boolean), so both are renamed. Reads false while
     * the key is absent.
     */
    var isSdkEnable: Boolean
        @JvmName("sdkEnableValue")
        get() = preferences.getBoolean(KEY_SDK_ENABLED, false)
        @JvmName("sdkEnableValue")
        set(value) = setSdkEnable(value)

    /**
     * The function form reads through the property, so it uses the same key and the same false
     * default.
     */
    fun isSdkEnable(): Boolean = isSdkEnable

    /**
     * The setter is renamed to avoid setTrackingEnable(Boolean). Tracking reads as enabled until
     * false is written.
     */
    @set:JvmName("trackingEnableValue")
    var isTrackingEnable: Boolean
        get() = preferences.getBoolean(KEY_TRACKING_ENABLED, true)
        set(value) = setTrackingEnable(value)

    /**
     * Reads false until written. Only this property reads or writes this key in the class.
     */
    var disableSdkAfterUploadFlag: Boolean
        get() = preferences.getBoolean(KEY_DISABLE_SDK_AFTER_UPLOAD, false)
        set(value) = set(KEY_DISABLE_SDK_AFTER_UPLOAD, value)

    /**
     * The default setter name here is setHfFeatureEnabled, which differs from setHfFeatureOn, so
     * no rename is needed. Both accessors write KEY_HF_ON.
     */
    var isHfFeatureEnabled: Boolean
        get() = preferences.getBoolean(KEY_HF_ON, false)
        set(value) = setHfFeatureOn(value)

    /**
     * The setter is renamed to avoid setAdFeatureOn(Boolean). Reads false while the key is absent.
     */
    @set:JvmName("adFeatureOnValue")
    var isAdFeatureOn: Boolean
        get() = preferences.getBoolean(KEY_AD_ON, false)
        set(value) = setAdFeatureOn(value)

    /**
     * The getter is renamed to free the name for isElmFeatureEnabled() below, and the setter to
     * free it for setElmFeatureEnabled(Boolean).
     */
    var isElmFeatureEnabled: Boolean
        @JvmName("elmFeatureEnabledValue")
        get() = preferences.getBoolean(KEY_ELM_ENABLED, false)
        @JvmName("elmFeatureEnabledValue")
        set(value) = setElmFeatureEnabled(value)

    fun isElmFeatureEnabled(): Boolean = isElmFeatureEnabled

    /**
     * The setter is renamed to avoid setAutoStartOn(Boolean). Autostart reads as on until false is
     * written.
     */
    @set:JvmName("autoStartOnValue")
    var isAutoStartOn: Boolean
        get() = preferences.getBoolean(KEY_AUTOSTART_ON, true)
        set(value) = setAutoStartOn(value)

    /** INT_NULL_VALUE until the host's Settings are stored, as for stopTrackingTimeout. */
    @set:JvmName("accuracyValue")
    var accuracy: Int
        get() = preferences.getInt(KEY_ACCURACY, INT_NULL_VALUE)
        set(value) = setAccuracy(value)

    /**
     * Both accessors are renamed to avoid getStopTrackingTimeout() and
     * setStopTrackingTimeout(Int), which they call.
     */
    var stopTrackingTimeout: Int
        @JvmName("stopTrackingTimeoutValue")
        get() = getStopTrackingTimeout()
        @JvmName("stopTrackingTimeoutValue")
        set(value) = setStopTrackingTimeout(value)

    /**
     * Reads false until setRttEnable writes the key.
     */
    fun isRttEnabled(): Boolean = preferences.getBoolean(KEY_RTT_ENABLE, false)

    /**
     * The default is the Float constant converted with toLong(), so 50.0f becomes 50L. Values
     * written by setRttAccuracyMeters are Longs and come back unchanged.
     */
    val rttAccuracyMeters: Long
        get() = preferences.getLong(KEY_RTT_ACCURACY_METERS, RTT_MIN_ACCURACY_METERS.toLong())

    /** The GPS rate defaults to 10 Hz, the gyroscope (like the accelerometer) to 60 Hz. */
    val gpsIntervalInHz: Float
        get() = preferences.getFloat(GPS_INTERVAL_HZ, 10f)
    val gyroRateInHz: Int
        get() = preferences.getInt(GYRO_RATE_HZ, 60)
    /**
     * The default is ten seconds, which is 10,000 ms.
     */
    val speedLimitTimeoutMs: Long
        get() = preferences.getLong(KEY_SPEED_LIMIT_TIMEOUT_MS, TimeUnit.SECONDS.toMillis(10L))

    /**
     * This is a second view of KEY_ELM_DEVICE_CONNECTED. Reads go through isElmDeviceConnected and
     * writes through setElmDeviceConnectedStatus, so all three accessors see one value. The setter
     * is renamed to avoid that function's name.
     */
    var elmDeviceConnectedStatus: Boolean
        get() = isElmDeviceConnected
        @JvmName("elmDeviceConnectedStatusValue")
        set(value) = setElmDeviceConnectedStatus(value)

    /**
     * The Intent is stored as the URI string from toUri(0) and rebuilt by readIntent with
     * Intent.parseUri. A null Intent passes a null String to set.
     */
    var trackingEventsIntent: Intent?
        get() = readIntent(KEY_TRACKING_EVENTS_INTENT)
        set(value) = set(KEY_TRACKING_EVENTS_INTENT, value?.toUri(0))

    /**
     * Uses the same URI-string storage as trackingEventsIntent, under its own key.
     */
    var tagsIntent: Intent?
        get() = readIntent(KEY_TAGS_INTENT)
        set(value) = set(KEY_TAGS_INTENT, value?.toUri(0))

    /**
     * The getter is renamed because getIntentForNotification() already exists. There is no setter;
     * writes go through setIntentForNotification and clearIntentForNotification.
     */
    val intentForNotification: Intent?
        @JvmName("intentForNotificationValue")
        get() = getIntentForNotification()

    /**
     * The setter is renamed to avoid setLoggingEnable(Boolean). Logging reads as enabled until
     * false is written.
     */
    @set:JvmName("loggingEnableValue")
    var isLoggingEnable: Boolean
        get() = preferences.getBoolean(KEY_LOGGING_ENABLED, true)
        set(value) = setLoggingEnable(value)

    /**
     * Reads false until setInsuranceOn writes the key.
     */
    val isInsuranceOn: Boolean
        get() = preferences.getBoolean(KEY_INSURANCE_ON, false)

    // A stored null fails the cast to a non-null String
    val advertisingId: String
        get() = preferences.getString(KEY_AD_ID, NULL_STRING) as String
    /**
     * Reads 0 while the key is absent.
     */
    val tracksCount: Int
        get() = preferences.getInt(KEY_TRACK_COUNT, 0)
    val isMockLocation: Boolean
        get() = preferences.getBoolean(KEY_IS_MOCK_LOCATION, false)

    /**
     * The default is 50 m, and rttFrequencySecs below defaults to 30 s.
     */
    val rttMinDistanceMeters: Long
        get() = preferences.getLong(KEY_RTT_DISTANCE_METERS, 50L)
    val rttFrequencySecs: Long
        get() = preferences.getLong(KEY_RTT_FREQUENCY_SECONDS, 30L)


    /**
     * Each user flag is a save() delegate that reads false while its key is absent and the stored
     * Boolean otherwise. The enabled and disabled flags of one permission use separate keys, and
     * nothing here keeps them exclusive.
     */
    var userEnabledLocation: Boolean by save(USER_ENABLED_LOCATION, false)

    var userDisabledLocation: Boolean by save(USER_DISABLED_LOCATION, false)

    var userEnabledNotifications: Boolean by save(USER_ENABLED_NOTIFICATIONS, false)

    var userDisabledNotifications: Boolean by save(USER_DISABLED_NOTIFICATIONS, false)

    var userEnabledBackgroundLocation: Boolean by save(USER_ENABLED_BACKGROUND_LOCATION, false)

    var userDisabledBackgroundLocation: Boolean by save(USER_DISABLED_BACKGROUND_LOCATION, false)

    var userEnabledActivityRecog: Boolean by save(USER_ENABLED_ACTIVITY_RECOG, false)

    var userDisabledActivityRecog: Boolean by save(USER_DISABLED_ACTIVITY_RECOG, false)

    var userDisabledBatteryOpt: Boolean by save(USER_DISABLED_BATTERY_OPT, false)
    var userEnabledBatteryOpt: Boolean by save(USER_ENABLED_BATTERY_OPT, false)

    var userDisabledBt: Boolean by save(USER_DISABLED_BT, false)

    /**
     * Reads an empty string until written. The delegate casts whatever is stored to String.
     */
    var elmSdkAvailabilityStatus: String by save(ELM_SDK_AVAILABLILTY, "")

    var elmSdkDevicesMacsHistory: String by save(ELM_SDK_DEVICES_MACS_HISTORY, "")

    var userDisabledLocationBg: Boolean by save(USER_DISABLED_LOCATION_BACKGROUND, false)

    var userEnabledWifiStateForOem: Boolean by save(USER_ENABLED_WIFI_SATES_FOR_OEM, false)

    /**
     * Both weight strings read as empty until written and are stored as plain Strings.
     */
    var weightForPerTripPeriodicityTirDriveWeight: String by save(
        WEIGHT_FOR_PER_TRIP_PERIODICITY_TIR_DRIVE_WEIGHT,
        ""
    )
    var weightForPerTripPeriodicityTirDriveWeightHistory: String by save(
        WEIGHT_FOR_PER_TRIP_PERIODICITY_TIR_DRIVE_HISTORY,
        ""
    )

    /**
     * Reads -1 until written. The key is TRIPS_COUNTER_SCORE_WEIGHT, so looking the value up in
     * the store means using that constant, not the property name.
     */
    var triggerApiRequestsBasedOnTripsNumberParam: Int by save(
        TRIPS_COUNTER_SCORE_WEIGHT,
        -1
    )

    /**
     * Reads an empty string until a token is saved.
     */
    var fcmToken: String by save(FCM_TOKEN_KEY, "")

    var enabledDetectionSdkKey: Boolean by save(KEY_ENABLED_DETECTION_SDK_KEY, false)

    /**
     * Reads true until written.
     */
    var initialServerConfigEnabledDetectionFlag: Boolean by save(
        INITIAL_SERVER_CONFIG_DISABLED_DETECTION,
        true
    )

    var fridayPersonalCode: String by save(FRIDAY_PERSONAL_CODE, "")

    /**
     * Stored as an Int through the delegate's Int branch, and reads 0 until written.
     */
    var aoaMode: Int by save(AOA_MODE, 0)

    /**
     * The property is a Long, so setValue takes its Long branch. A stored Int under this key would
     * fail the delegate's cast.
     */
    var driveSyncTimeStamp: Long by save(SYNC_DATA_TIMESTAMP, 0L)

    var requestedRoomProcessing: Boolean by save(REQUESTED_ROOM_RPOCESSING, false)

    var overrideServerFromRemoteConfig: String by save(OVERRIDE_HOST_FROM_REMOTE_CONFIG_KEY, "")

    /**
     * Both bounds are Float delegates. They are written by setValue's Float branch, so reads cast
     * back without any conversion.
     */
    var accelerationUpperBound: Float by save(ACCELERATION_UPPER_BOUND, 3.0F)
    var turnTopBound: Float by save(TURN_UPPER_BOUND, 0.44F)
    /**
     * The setter is renamed to avoid setSpeedLimit(Float). The delegate returns 27.000003F while
     * the key is absent.
     */
    @set:JvmName("speedLimitValue")
    var speedLimit: Float by save(KEY_SPEED_LIMIT, 27.000003F)

    /**
     * Keyed by a literal string instead of a constant, and reads 0 until written.
     */
    var driveDetectionStartMode: Int by save(
        "DRIVE_DETECTION_START_MODE",
        0
    )

    /**
     * Kept as a String rather than a Boolean, and reads an empty string until written.
     */
    var isRemoteConfigNeedToUpdate: String by save(IS_REMOTE_CONFIG_NEED_TO_UPDATE, "")

    /**
     * The heartbeat status and the two timestamps below all read 0 until written.
     */
    var heartBeatStatus: Int by save(HEART_BEAT_STATUS, 0)

    var timeOfServerHeartBeat: Long by save(TS_OF_SERVER_HEARTBEAT, 0L)

    var timestampOfHeartBeatAppearance: Long by save(TS_OF_HEARTBEAT_APPEARANCE_ON_BACKEND, 0L)

    var vehiclesTimeDataVersion: String by save(VEHICLES_TIME_DATA_VERSION, "")

    //Impact WS interpreted url
    var impactInterpreterURL: String by save(IMPACT_INTERPRETER_URL, "")

    /**
     * Reads -1 until a version is stored.
     */
    var mappedTripSpecsVersion: Int by save(MAPPED_TRIP_SPECS_VERSION, -1)

    // time to check for update of map trips spectrum
    var mappedTripSpecsTimeToCheckForUpdate by save(MAPPED_TRIP_SPECS_CHECK_VERSION_TIME, 0L)

    // accelerometer rate Hz
    @set:JvmName("accelerometerRateInHzValue")
    var accelerometerRateInHz: Int
        get() = read(ACCELER_RATE_HZ, 60)
        set(value) = set(ACCELER_RATE_HZ, value)

    // List of saved MAC addresses of registered vehicles
    @set:JvmName("vehiclesAndDeviceMacAddressesValue")
    var vehiclesAndDeviceMacAddresses: String
        get() = read(KEY_VEHICLE_DEVICE_REGISTERED_MAC, BaseSettings.NULL_STRING)
        set(value) = set(KEY_VEHICLE_DEVICE_REGISTERED_MAC, value)

    // Shows if vehicles device connected
    @get:JvmName("isElmDeviceConnectedValue")
    var isElmDeviceConnected: Boolean
        get() = read(KEY_ELM_DEVICE_CONNECTED, false)
        set(value) = set(KEY_ELM_DEVICE_CONNECTED, value)

    /**
     * The function form works because the property getter is renamed, which leaves this JVM name
     * free.
     */
    fun isElmDeviceConnected(): Boolean = isElmDeviceConnected

    /**
     * The setter is renamed to avoid setElmDeviceConnectedTimestamp(Long). Reads 0L while the key
     * is absent.
     */
    @set:JvmName("elmDeviceConnectedTimestampValue")
    var elmDeviceConnectedTimestamp: Long
        get() = read(KEY_ELM_DEVICE_CONNECTED_TIME, 0L)
        set(value) = set(KEY_ELM_DEVICE_CONNECTED_TIME, value)

    // sdk logging activated field
    var sdkLoggingActivated: Boolean by save(SDK_LOGGING_ACTIVATED, true)

    //List of vehicles for which a service activation message has already been sent
    var vehicleLastActivation: String? by save(KEY_VEHICLE_LAST_ACTIVATION, null)

    //ELM request frequency saved settings
    @set:JvmName("elmRequestsFrequencySettingsValue")
    var elmRequestsFrequencySettings: String
        get() = read(KEY_ELM_REQUEST_FREQ_SETT, BaseSettings.NULL_STRING)
        set(value) = set(KEY_ELM_REQUEST_FREQ_SETT, value)

    //property that shows that power management settings are already shown to user for allow
    fun getPowerManagementSettingsShown(): Boolean = read(KEY_IS_POWER_MANAGEMENT_SETTINGS_SHOWN, false)
    /**
     * Writes the key that getPowerManagementSettingsShown reads, and that getter returns false
     * until then.
     */
    fun setPowerManagementSettingsShown(value: Boolean) = set(KEY_IS_POWER_MANAGEMENT_SETTINGS_SHOWN, value)

    //property that shows that autostart settings are already shown to user for allow
    fun getAutostartSettingsShown(): Boolean = read(KEY_IS_AUTOSTART_SETTINGS_SHOWN, false)
    /**
     * Writes the key that getAutostartSettingsShown reads, which is false until then.
     */
    fun setAutostartSettingsShown(value: Boolean) = set(KEY_IS_AUTOSTART_SETTINGS_SHOWN, value)

    //property that shows that notification settings are already shown to user for allow
    fun getNotificationSettingsShown(): Boolean = read(KEY_IS_NOTIFICATION_SETTINGS_SHOWN, false)
    /**
     * Writes the key that getNotificationSettingsShown reads, which is false until then.
     */
    fun setNotificationSettingsShown(value: Boolean) = set(KEY_IS_NOTIFICATION_SETTINGS_SHOWN, value)

    //property that shows that power management settings are blocked by user
    var powerManagementSettingsBlocked: Boolean by save(KEY_IS_POWER_MANAGEMENT_SETTINGS_BLOCKED, false)

    //property that shows that autostart settings are blocked by user
    var autostartSettingsBlocked: Boolean by save(KEY_IS_AUTOSTART_SETTINGS_BLOCKED, false)

    //property that shows that notification settings are blocked by user
    var notificationSettingsBlocked: Boolean by save(KEY_IS_NOTIFICATION_SETTINGS_BLOCKED, false)

    /**
     * Reads null until written. Writing null goes through the delegate's last branch as a null
     * String.
     */
    var appSetId: String? by save(KEY_APP_SET_ID, null)

    /**
     * The type is inferred as Boolean from the false default.
     */
    var notificationCheckAndNeedToShow by save(NOTIFICATION_CHECK_AND_NEED_TO_SHOW, false)

    /**
     * Creates the delegate for one key, and T is taken from the default. With a null default, the
     * delegate returns null for an absent key.
     */
    private inline fun <reified T> save(key: String, default: T? = null) = SharedPreference(key, default, preferences)

    // Reads the stored value of type T; a missing String entry fails the non-null cast
    private inline fun <reified T> read(key: String, default: T?): T {
        // Dispatches on the reified type, so each branch calls the matching typed getter. A null
        // default falls back to the BaseSettings null value of that type; for example, read(key,
        // null as Int?) gives INT_NULL_VALUE for an absent key. Any type other than these five
        // throws UnsupportedOperationException.
        return when (T::class) {
            String::class -> preferences.getString(key, default as? String) as T
            Int::class -> preferences.getInt(key, default as? Int ?: BaseSettings.INT_NULL_VALUE) as T
            Boolean::class -> preferences.getBoolean(key, default as? Boolean ?: false) as T
            Float::class -> preferences.getFloat(key, default as? Float ?: BaseSettings.FLOAT_NULL_VALUE) as T
            Long::class -> preferences.getLong(key, default as? Long ?: BaseSettings.LONG_NULL_VALUE) as T
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }
    /**
     * The delegate that save() builds: it reads the stored value of any type (the default while the
     * key is absent) and writes through BaseSettings.set, so transactions batch these writes too.
     */
    private inner class SharedPreference<T>(
        private val key: String,
        private val default: T?,
        private val prefs: SharedPreferences
    ) : ReadWriteProperty<Any?, T> {
        /**
         * Reads the raw entry from prefs.all, so the stored type is returned as it is. The cast to
         * T is unchecked here, so a value of another type, such as a Long under an Int delegate,
         * fails with ClassCastException where the property is used.
         */
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = (prefs.all[key] ?: default) as T

        /**
         * Chooses the set overload from the runtime type of value. A String or a null takes the
         * last branch and is written as String?, and any other type fails that cast.
         */
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = when (value) {
            is Int -> set(key, value)
            is Boolean -> set(key, value)
            is Float -> set(key, value)
            is Long -> set(key, value)
            else -> set(key, value as String?)
        }
    }

    /**
     * The getter is renamed so that isRTDEnabled() keeps its name. Reads false while the key is
     * absent.
     */
    var isRTDEnabled: Boolean
        @JvmName("rtdEnabledValue")
        get() = preferences.getBoolean(KEY_RTD_ENABLED, false)
        set(value) = set(KEY_RTD_ENABLED, value)

    /**
     * Both accessors are renamed so that getImei() and setImei(String) keep their names. Reads a
     * fixed default string while the key is absent.
     */
    var imei: String
        @JvmName("imeiValue")
        get() = preferences.getString(KEY_RTD_IMEI, "000000000000000") as String
        @JvmName("imeiValue")
        set(imei) = set(KEY_RTD_IMEI, imei)

    /**
     * Reads 10 while the key is absent.
     */
    var rtdActiveSendVolumePack: Int
        get() = preferences.getInt(KEY_RTD_ACTIVE_SEND_VOLUME_PACK, 10)
        set(value) = set(KEY_RTD_ACTIVE_SEND_VOLUME_PACK, value)

    /**
     * Stored in milliseconds, with a default of 3,600,000 ms (one hour).
     */
    var rtdPassiveTimePeriod: Long
        get() = preferences.getLong(KEY_RTD_PASSIVE_TIME_PERIOD, 3600000L)
        set(value) = set(KEY_RTD_PASSIVE_TIME_PERIOD, value)

    /**
     * Reads 150 while the key is absent.
     */
    var rtdPassiveRadiusChange: Float
        get() = preferences.getFloat(KEY_RTD_PASSIVE_RADIUS_PERIOD, 150f)
        set(value) = set(KEY_RTD_PASSIVE_RADIUS_PERIOD, value)

    /**
     * Reads 1 while the key is absent.
     */
    var rtdPassiveSendVolumePack: Int
        get() = preferences.getInt(KEY_RTD_PASSIVE_SEND_VOLUME_PACK, 1)
        set(value) = set(KEY_RTD_PASSIVE_SEND_VOLUME_PACK, value)

    /**
     * Assembles the current RTD settings from the individual keys. Both LocationConfig periods
     * here are the stored milliseconds, and protocol is the enum's ordinal.
     */
    var rtdConfig: RTDConfiguration
        get() = RTDConfiguration(
                imei = imei,
                odometer = rtdOdometer,
                port = rtdPort,
                protocol = rtdProtocol.ordinal,
                server = rtdServer,
                stopConfig = LocationConfig(
                        period = rtdPassiveTimePeriod,
                        radius = rtdPassiveRadiusChange,
                        sendVolumePack = rtdPassiveSendVolumePack
                ),
                tripConfig = LocationConfig(
                        period = rtdActiveTimePeriod,
                        radius = rtdActiveRadiusChange,
                        sendVolumePack = rtdActiveSendVolumePack
                ),
                useServerConfig = useServerConfigRTD()
        )
        set(config) {
            // The setter writes only the fields the config carries. A null field leaves its stored
            // value, so a partial config updates just part of the settings.
            config.imei?.let {
                imei = it
            }
            // The Int protocol goes through RTDProtocol.parse, and the property setter stores it
            // again as that enum's ordinal.
            config.protocol?.let {
                rtdProtocol = RTDProtocol.parse(it)
            }
            config.server?.let {
                rtdServer = it
            }
            config.port?.let {
                rtdPort = it
            }
            config.odometer?.let {
                rtdOdometer = it
            }
            // Incoming periods are in seconds; they are stored in milliseconds.
            config.tripConfig?.let {
                // A trip period of 10 becomes 10,000 ms, which equals the default of
                // rtdActiveTimePeriod.
                rtdActiveTimePeriod = TimeUnit.SECONDS.toMillis(it.period)
                rtdActiveRadiusChange = it.radius.fromUnit(DistanceUnit.Meters)
                rtdActiveSendVolumePack = it.sendVolumePack
            }
            config.stopConfig?.let {
                // The stop configuration feeds the passive keys, with the same
                // seconds-to-milliseconds and meter conversions as the trip configuration.
                rtdPassiveTimePeriod = TimeUnit.SECONDS.toMillis(it.period)
                rtdPassiveRadiusChange = it.radius.fromUnit(DistanceUnit.Meters)
                rtdPassiveSendVolumePack = it.sendVolumePack
            }
            // Written through setRTDUseServerConfig and read back by useServerConfigRTD.
            config.useServerConfig?.let {
                setRTDUseServerConfig(it)
            }
        }

    /**
     * Reads back as false through useServerConfigRTD until this is called.
     */
    fun setRTDUseServerConfig(useServerConfig: Boolean) {
        set(KEY_RTD_USE_SERVER_CONFIG, useServerConfig)
    }
    /**
     * The function form of the property, with the same key and default.
     */
    fun isRTDEnabled(): Boolean = isRTDEnabled

    /**
     * Function forms of the imei property, whose renamed accessors leave these names free.
     */
    fun getImei(): String = imei
    fun setImei(value: String) { imei = value }

    /**
     * Reads false while the key is absent.
     */
    fun useServerConfigRTD(): Boolean = preferences.getBoolean(KEY_RTD_USE_SERVER_CONFIG, false)

    /** Server and port of the RTD upload; the Basic uploader takes a blank server as its default URL. */
    var rtdServer: String
        get() = preferences.getString(KEY_RTD_SERVER, NULL_STRING) as String
        set(value) = set(KEY_RTD_SERVER, value)
    /**
     * Reads 0 while the key is absent.
     */
    var rtdPort: Int
        get() = preferences.getInt(KEY_RTD_PORT, 0)
        set(value) = set(KEY_RTD_PORT, value)

    /** Stored as the enum's ordinal, as RTDConfiguration.protocol carries it. */
    var rtdProtocol: RTDProtocol
        get() = RTDProtocol.parse(preferences.getInt(KEY_RTD_PROTOCOL, RTDProtocol.Basic.ordinal))
        set(value) = set(KEY_RTD_PROTOCOL, value.ordinal)

    /** Whole kilometers. */
    var rtdOdometer: Int
        get() = preferences.getInt(KEY_RTD_ODOMETER, 0)
        set(value) = set(KEY_RTD_ODOMETER, value)

    /** While a trip runs: a point every 10 s (in milliseconds) or every 50 m by default. */
    var rtdActiveTimePeriod: Long
        get() = preferences.getLong(KEY_RTD_ACTIVE_TIME_PERIOD, 10000L)
        set(value) = set(KEY_RTD_ACTIVE_TIME_PERIOD, value)
    /**
     * Reads 50 while the key is absent, and is stored as a Float.
     */
    var rtdActiveRadiusChange: Float
        get() = preferences.getFloat(KEY_RTD_ACTIVE_RADIUS_PERIOD, 50f)
        set(value) = set(KEY_RTD_ACTIVE_RADIUS_PERIOD, value)

    /**
     * Function forms of the RTD properties. Each one calls its property, so defaults and
     * conversions are the same as the property's.
     */
    fun getRTDConfig(): RTDConfiguration = rtdConfig
    fun setRTDConfig(config: RTDConfiguration) { rtdConfig = config }
    fun getRTDServer(): String = rtdServer
    fun setRTDServer(value: String) { rtdServer = value }
    fun getRTDPort(): Int = rtdPort
    fun setRTDPort(value: Int) { rtdPort = value }
    fun getRTDProtocol(): RTDProtocol = rtdProtocol
    fun setRTDProtocol(value: RTDProtocol) { rtdProtocol = value }
    fun getRTDOdometer(): Int = rtdOdometer
    fun setRTDOdometer(value: Int) { rtdOdometer = value }
    fun getRTDActiveTimePeriod(): Long = rtdActiveTimePeriod
    fun setRTDActiveTimePeriod(value: Long) { rtdActiveTimePeriod = value }
    fun getRTDActiveRadiusChange(): Float = rtdActiveRadiusChange
    fun setRTDActiveRadiusChange(value: Float) { rtdActiveRadiusChange = value }
    fun getRTDActiveSendVolumePack(): Int = rtdActiveSendVolumePack
    fun setRTDActiveSendVolumePack(value: Int) { rtdActiveSendVolumePack = value }
    fun getRTDPassiveTimePeriod(): Long = rtdPassiveTimePeriod
    fun setRTDPassiveTimePeriod(value: Long) { rtdPassiveTimePeriod = value }
    fun getRTDPassiveRadiusChange(): Float = rtdPassiveRadiusChange
    fun setRTDPassiveRadiusChange(value: Float) { rtdPassiveRadiusChange = value }
    fun getRTDPassiveSendVolumePack(): Int = rtdPassiveSendVolumePack
    fun setRTDPassiveSendVolumePack(value: Int) { rtdPassiveSendVolumePack = value }

    /**
     * Returns null when the stored string is blank, as readIntent decides.
     */
    fun getIntentForNotification(): Intent? = readIntent(NOTIFICATION_INTENT)

    /**
     * A blank value, including one of only whitespace, gives null. Any other value is parsed with
     * Intent.parseUri, which throws URISyntaxException for a malformed string.
     */
    private fun readIntent(key: String): Intent? {
        val intentString = preferences.getString(key, NULL_STRING) as String
        return if (intentString.isNotBlank()) Intent.parseUri(intentString, 0) else null
    }

    /**
     * Serialized with toUri(0) so that readIntent can parse it with flags 0.
     */
    fun setIntentForNotification(intent: Intent) {
        set(NOTIFICATION_INTENT, intent.toUri(0))
    }

    fun clearIntentForNotification() {
        set(NOTIFICATION_INTENT, NULL_STRING)
    }
    /**
     * The start-reason schedule from the server, kept as JSON; null until one is fetched.
     */
    var schedule: Schedule?
        get() = readJson(KEY_START_REASONS_SCHEDULE, Schedule::class.java)
        set(value) = writeJson(KEY_START_REASONS_SCHEDULE, value)

    /** The SDK's own schedule settings: their time periods replace the server's in [schedule]. */
    data class SdkConfig(val scheduleTimePeriods: List<ScheduleInterval>? = null)

    /**
     * A missing or blank entry yields SdkConfig(), whose scheduleTimePeriods is null.
     */
    val sdkConfig: SdkConfig
        get() = readJson(KEY_SDK_CONFIG, SdkConfig::class.java) ?: SdkConfig()

    /**
     * Whether a trip may start (or a point count) for this reason at this time (ms). Manual starts
     * follow the schedule's Manual part, ELM starts its ELM327 part, all others its Auto part.
     * Each part maps a day name ("Monday" … "Sunday") to the allowed intervals, S to F in minutes
     * of that day (local time), F excluded. Without a schedule, or without the part, all is
     * allowed; a day the part does not name allows nothing.
     */
    fun isStartReasonEnabled(reason: StartReasons, time: Long): Boolean {
        // With no stored schedule, every reason is allowed.
        val schedule = schedule ?: return true
        // Picks the part of the schedule for this reason, and a null part also allows the start.
        val days = when (reason) {
            StartReasons.StartTrackingManually, StartReasons.StartPersistentTrackingManually -> schedule.manual
            StartReasons.ElmDeviceConnected, StartReasons.RestartElmDeviceDisconnected -> schedule.elm327
            else -> schedule.auto
        } ?: return true
        // Calendar.getInstance uses the device's default time zone, so one instant can fall on a
        // different day or minute in another zone.
        val calendar = Calendar.getInstance().apply { timeInMillis = time }
        // Locale.US fixes English day names whatever the device language is, so the map's keys
        // such as Monday match. A day missing from the map returns false.
        val day = days[calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US)] ?: return false
        // For example, 09:30 gives 9 * 60 + 30 = 570 minutes.
        val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        // An interval with start 540 and finish 600 allows minute 570, but one with finish 570
        // does not, since finish is excluded. A day with null intervals allows nothing.
        return day.allowed.orEmpty().any { minute >= it.start && minute < it.finish }
    }

    /** Real-time location allowed by both the RTD setting and the schedule. */
    var enableRealTimeLocationSmart: Boolean
        get() = preferences.getBoolean(KEY_RTD_ENABLE_SMART, false)
        set(value) = set(KEY_RTD_ENABLE_SMART, value)

    /** Whether the parking geofence may start trips; the schedule's polygons stay on only if so. */
    val isGeofencesEnable: Boolean
        get() = preferences.getBoolean(KEY_GEOFENCES_ENABLED, true)

    // Values the heartbeat response sets, kept as JSON so that a null from the server is kept too.
    var isBluetoothBeaconsEnable: Boolean?
        get() = readJson(KEY_BLUETOOTH_BEACONS_ENABLED, Boolean::class.javaObjectType)
        set(value) = writeJson(KEY_BLUETOOTH_BEACONS_ENABLED, value)
    /**
     * javaObjectType makes Gson produce a boxed Float, so the property can hold null, and an
     * absent or blank entry reads as null.
     */
    var bluetoothBeaconsNearbyDistance: Float?
        get() = readJson(KEY_BLUETOOTH_BEACONS_NEARBY_DISTANCE, Float::class.javaObjectType)
        set(value) = writeJson(KEY_BLUETOOTH_BEACONS_NEARBY_DISTANCE, value)
    /**
     * Read back as a boxed Boolean, so null while absent stays distinct from false.
     */
    var isRealTimeLocationEnable: Boolean?
        get() = readJson(KEY_REAL_TIME_LOCATION_ENABLED, Boolean::class.javaObjectType)
        set(value) = writeJson(KEY_REAL_TIME_LOCATION_ENABLED, value)
    /**
     * Read back as a boxed Long, and null until written.
     */
    var realTimeLocationInterval: Long?
        get() = readJson(KEY_REAL_TIME_LOCATION_INTERVAL, Long::class.javaObjectType)
        set(value) = writeJson(KEY_REAL_TIME_LOCATION_INTERVAL, value)
    /**
     * Read back as a boxed Float, and null until written.
     */
    var realTimeLocationAccuracy: Float?
        get() = readJson(KEY_REAL_TIME_LOCATION_ACCURACY, Float::class.javaObjectType)
        set(value) = writeJson(KEY_REAL_TIME_LOCATION_ACCURACY, value)
    /**
     * Read back as a boxed Long, and null until written.
     */
    var heartbeatInterval: Long?
        get() = readJson(KEY_HEARTBEAT_INTERVAL, Long::class.javaObjectType)
        set(value) = writeJson(KEY_HEARTBEAT_INTERVAL, value)
    /**
     * Visible only within the module. The Period is stored as JSON and reads as null until
     * written.
     */
    internal var heartbeatRestorePeriod: HeartbeatResponse.Period?
        get() = readJson(KEY_HEARTBEAT_RESTORE_PERIOD, HeartbeatResponse.Period::class.java)
        set(value) = writeJson(KEY_HEARTBEAT_RESTORE_PERIOD, value)
    /**
     * Uses the same JSON storage as heartbeatRestorePeriod, under its own key.
     */
    internal var heartbeatSavePeriodOnFailure: HeartbeatResponse.Period?
        get() = readJson(KEY_HEARTBEAT_SAVE_PERIOD_ON_FAILURE, HeartbeatResponse.Period::class.java)
        set(value) = writeJson(KEY_HEARTBEAT_SAVE_PERIOD_ON_FAILURE, value)
    /**
     * Stored as epoch milliseconds in a JSON number. For example, Date(1000) is written as 1000
     * and read back as Date(1000).
     */
    var nextLoggingDate: Date?
        get() = readJson(KEY_NEXT_LOGGING_DATE, Long::class.javaObjectType)?.let { Date(it) }
        set(value) = writeJson(KEY_NEXT_LOGGING_DATE, value?.time)

    /**
     * A null or blank string reads as null. Anything else is parsed into type by a new Gson, which
     * throws JsonSyntaxException on malformed JSON.
     */
    private fun <T> readJson(key: String, type: Class<T>): T? =
        preferences.getString(key, NULL_STRING)?.takeIf { it.isNotBlank() }?.let { Gson().fromJson(it, type) }

    /**
     * A null value passes null to set, and any other value is serialized to JSON by a new Gson
     * before storing.
     */
    private fun writeJson(key: String, value: Any?) = set(key, value?.let { Gson().toJson(it) })
}
