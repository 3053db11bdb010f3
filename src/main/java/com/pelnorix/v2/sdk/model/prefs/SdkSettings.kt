package com.pelnorix.v2.sdk.model.prefs

import android.content.Context
import java.util.concurrent.TimeUnit

/**
 * Every key below lives under this store name. Changing it starts from an empty store and leaves
 * the saved values unreachable.
 */
private const val SDK_PREFS_NAME = "com.pelnorix.android.tracking.data.prefs.raxel.traking"

/**
 * These key strings are what is persisted, and some differ from their constant names. Keep each
 * string exactly as is, or the value saved under it is lost.
 */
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
/**
 * 30 minutes is 1,800,000 ms.
 */
private val HEARTBEATS_FREQ_IN_MILLIS = TimeUnit.MINUTES.toMillis(30L)
private val REINIT_SDK_FREQ_IN_MILLIS = TimeUnit.MINUTES.toMillis(30L)
/**
 * 60 seconds is 60,000 ms.
 */
private val RESTART_SDK_SERVICE_FREQ_IN_MILLIS = TimeUnit.SECONDS.toMillis(60L)
private const val STILL_THRESHOLD_PERC = 80
/**
 * Accuracy limits in this group are in meters.
 */
private const val PARKING_LOCATION_ACCURACY_METERS = 50.0f
private const val TRACKING_LOCATION_ACCURACY_METERS = 500.0f
private const val RTT_MIN_ACCURACY_METERS = 50.0f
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

/**
 * Typed accessors over one preferences store. Each setter writes exactly one key, and a getter
 * must read it with the same type the setter wrote, because a type mismatch on read fails instead
 * of converting.
 */
class SdkSettings(val context: Context) : BaseSettings(context, SDK_PREFS_NAME) {

    fun setDeviceId(value: String) {
        set(KEY_DEVICE_ID, value)
    }

    /**
     * The key is overwritten with NULL_STRING rather than removed, so getDeviceId returns the same
     * sentinel for a cleared id as for one never set.
     */
    fun clearDeviceId() {
        set(KEY_DEVICE_ID, NULL_STRING)
    }

    fun setStopTrackingTimeout(value: Int) {
        set(KEY_STOP_TRACKING_TIMEOUT, value)
    }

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
     * The RTT settings are stored as Long, so read them back as Long.
     */
    fun setRttFrequencySecs(value: Long) {
        set(KEY_RTT_FREQUENCY_SECONDS, value)
    }

    fun setRttDistanceMeters(value: Long) {
        set(KEY_RTT_DISTANCE_METERS, value)
    }

    fun setRttAccuracyMeters(value: Long) {
        set(KEY_RTT_ACCURACY_METERS, value)
    }

    fun setRttEnable(value: Boolean) {
        set(KEY_RTT_ENABLE, value)
    }

    fun setSpeedLimit(value: Float) {
        set(KEY_SPEED_LIMIT, value)
    }

    fun setSpeedLimitTimeoutMs(value: Long) {
        set(KEY_SPEED_LIMIT_TIMEOUT_MS, value)
    }

    /**
     * Both GPS rates are stored as Float in Hz, under separate keys for the normal and the fastest
     * rate.
     */
    fun setGpsIntervalInHz(value: Float) {
        set(GPS_INTERVAL_HZ, value)
    }

    fun setGpsFastestIntervalInHz(value: Float) {
        set(GPS_FASTEST_INTERVAL_HZ, value)
    }

    fun setGyroRateInHz(value: Int) {
        set(GYRO_RATE_HZ, value)
    }

    fun setAccelerometerRateInHz(value: Int) {
        set(ACCELER_RATE_HZ, value)
    }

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
     * Writes 0L, so a stored timestamp of 0 means no connection time is recorded.
     */
    fun clearElmDeviceConnectedTimestamp() {
        set(KEY_ELM_DEVICE_CONNECTED_TIME, 0L)
    }

    fun setElmDeviceConnectedTimestamp(value: Long) {
        set(KEY_ELM_DEVICE_CONNECTED_TIME, value)
    }

    /**
     * Cleared to NULL_STRING, the same sentinel used for the device id and advertising id.
     */
    fun clearElmRequestsFrequencySettings() {
        set(KEY_ELM_REQUEST_FREQ_SETT, NULL_STRING)
    }

    fun setElmRequestsFrequencySettings(value: String) {
        set(KEY_ELM_REQUEST_FREQ_SETT, value)
    }

    /**
     * An absent key yields NULL_STRING rather than null, so callers must compare against that
     * sentinel. The elvis only fires if the store hands back a real null, and turns it into an
     * exception so the return type can stay non-null.
     */
    fun getDeviceId(): String =
        preferences.getString(KEY_DEVICE_ID, NULL_STRING)
            ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")

    /**
     * Returns INT_NULL_VALUE when no timeout was ever saved, so check for it before using the
     * result as a duration.
     */
    fun getStopTrackingTimeout(): Int = preferences.getInt(KEY_STOP_TRACKING_TIMEOUT, INT_NULL_VALUE)

}
