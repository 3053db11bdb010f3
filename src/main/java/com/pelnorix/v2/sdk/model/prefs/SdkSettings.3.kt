package com.pelnorix.v2.sdk.model.prefs

import android.content.Context
import android.content.SharedPreferences

class SdkSettings(preferences: SharedPreferences) : BaseSettings(preferences) {
    companion object {
        @Volatile
        private var INSTANCE: SdkSettings? = null

        /**
         * Returns the single process-wide instance. Only the first call's context is used to open
         * the preferences file, and later contexts are ignored. Renaming the file would leave
         * earlier stored values unread.
         */
        fun getInstance(context: Context): SdkSettings {
            if (INSTANCE == null) {
                // Double-checked locking. The second null check inside the lock stops two threads
                // that both saw null from building two instances. @Volatile makes the assigned
                // instance visible to threads that skip the lock.
                synchronized(SdkSettings::class.java) {
                    if (INSTANCE == null) {
                        val preferences: SharedPreferences = context.getSharedPreferences(
                            "sdk_settings_settings",
                            Context.MODE_PRIVATE
                        )
                        INSTANCE = SdkSettings(preferences)
                    }
                }
            }
            // This cannot fail: the block above assigns INSTANCE whenever it is null, and nothing
            // resets it.
            return INSTANCE!!
        }

        /**
         * These key strings are what is stored on disk. Existing values are only found while each
         * string stays exactly as written, spelling included.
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
        private const val SPEED_LIMIT = "speed_limit"

        private const val IS_REMOTE_CONFIG_NEED_TO_UPDATE = "is_remote_config_need_to_update"

        private const val HEART_BEAT_STATUS = "heart_beat_status"
        private const val TS_OF_SERVER_HEARTBEAT = "timestamp_of_server_heart_beat"
        private const val TS_OF_HEARTBEAT_APPEARANCE_ON_BACKEND = "ts_of_heartbeat_appearance"

        private const val VEHICLES_TIME_DATA_VERSION = "vehicles_time_data_version"

        private const val IMPACT_INTERPRETER_URL = "impact_interpreter_url"

        private const val MAPPED_TRIP_SPECS_VERSION = "mapped_trip_specs_version"
        private const val MAPPED_TRIP_SPECS_CHECK_VERSION_TIME =
            "mapped_trip_specs_check_version_time"

        private const val ACCELER_RATE_HZ = "ACCELER_RATE_HZ"
        private const val KEY_VEHICLE_DEVICE_REGISTERED_MAC = "vehicles_and_mac_of_registered_vehicles"
        private const val KEY_ELM_DEVICE_CONNECTED = "vehicle_device_connected"
        private const val KEY_ELM_DEVICE_CONNECTED_TIME = "vehicle_device_connected_timestamp"

        private const val KEY_VEHICLE_LAST_ACTIVATION = "vehicle_last_aktivation"

        private const val SDK_LOGGING_ACTIVATED = "sdk_logging_activated"

        private const val KEY_ELM_REQUEST_FREQ_SETT = "KEY_ELM_REQUEST_FREQ_SETT"

        private const val KEY_IS_POWER_MANAGEMENT_SETTINGS_SHOWN = "KEY_IS_POWER_MANAGEMENT_SETTINGS_SHOWN"
        private const val KEY_IS_AUTOSTART_SETTINGS_SHOWN = "KEY_IS_AUTOSTART_SETTINGS_SHOWN"
        private const val KEY_IS_NOTIFICATION_SETTINGS_SHOWN = "KEY_IS_NOTIFICATION_SETTINGS_SHOWN"

        private const val KEY_IS_POWER_MANAGEMENT_SETTINGS_BLOCKED = "KEY_IS_POWER_MANAGEMENT_SETTINGS_BLOCKED"
        private const val KEY_IS_AUTOSTART_SETTINGS_BLOCKED = "KEY_IS_AUTOSTART_SETTINGS_BLOCKED"
        private const val KEY_IS_NOTIFICATION_SETTINGS_BLOCKED = "KEY_IS_NOTIFICATION_SETTINGS_BLOCKED"

        private const val KEY_ADVERTISING_ID = "KEY_ADVERTISING_ID"
        private const val KEY_APP_SET_ID = "KEY_APP_SET_ID"

        private const val NOTIFICATION_CHECK_AND_NEED_TO_SHOW = "NOTIFICATION_CHECK_AND_NEED_TO_SHOW"
    }

    var userEnabledLocation: Boolean by save(USER_ENABLED_LOCATION, false)

    var userDisabledLocation: Boolean by save(USER_DISABLED_LOCATION, false)

    var userEnabledNotifications: Boolean by save(USER_ENABLED_NOTIFICATIONS, false)

    var userDisabledNotifications: Boolean by save(USER_DISABLED_NOTIFICATIONS, false)

    var userEnabledBackgroundLocation: Boolean by save(USER_ENABLED_BACKGROUND_LOCATION, false)

    var userDisabledBackgroundLocation: Boolean by save(USER_DISABLED_BACKGROUND_LOCATION, false)

    var userEnabledActivityRecog: Boolean by save(USER_ENABLED_ACTIVITY_RECOG, false)

    var userDisabledActivityRecog: Boolean by save(USER_DISABLED_ACTIVITY_RECOG, false)

    /**
     * Enabled and disabled flags for the same permission are kept as separate keys. Both read
     * false until one is written.
     */
    var userDisabledBatteryOpt: Boolean by save(USER_DISABLED_BATTERY_OPT, false)
    var userEnabledBatteryOpt: Boolean by save(USER_ENABLED_BATTERY_OPT, false)

    var userDisabledBt: Boolean by save(USER_DISABLED_BT, false)

    var elmSdkAvailabilityStatus: String by save(ELM_SDK_AVAILABLILTY, "")

    var elmSdkDevicesMacsHistory: String by save(ELM_SDK_DEVICES_MACS_HISTORY, "")

    var userDisabledLocationBg: Boolean by save(USER_DISABLED_LOCATION_BACKGROUND, false)

    var userEnabledWifiStateForOem: Boolean by save(USER_ENABLED_WIFI_SATES_FOR_OEM, false)

    var weightForPerTripPeriodicityTirDriveWeight: String by save(
        WEIGHT_FOR_PER_TRIP_PERIODICITY_TIR_DRIVE_WEIGHT,
        ""
    )
    var weightForPerTripPeriodicityTirDriveWeightHistory: String by save(
        WEIGHT_FOR_PER_TRIP_PERIODICITY_TIR_DRIVE_HISTORY,
        ""
    )

    /**
     * -1 is the value while nothing has been stored.
     */
    var triggerApiRequestsBasedOnTripsNumberParam: Int by save(
        TRIPS_COUNTER_SCORE_WEIGHT,
        -1
    )

    var fcmToken: String by save(FCM_TOKEN_KEY, "")

    var enabledDetectionSdkKey: Boolean by save(KEY_ENABLED_DETECTION_SDK_KEY, false)

    /**
     * Reads as true until a value is stored under INITIAL_SERVER_CONFIG_DISABLED_DETECTION.
     */
    var initialServerConfigEnabledDetectionFlag: Boolean by save(
        INITIAL_SERVER_CONFIG_DISABLED_DETECTION,
        true
    )

    var fridayPersonalCode: String by save(FRIDAY_PERSONAL_CODE, "")

    var aoaMode: Int by save(AOA_MODE, 0)

    /**
     * 0 means no sync timestamp has been stored.
     */
    var driveSyncTimeStamp: Long by save(SYNC_DATA_TIMESTAMP, 0L)

    var requestedRoomProcessing: Boolean by save(REQUESTED_ROOM_RPOCESSING, false)

    var overrideServerFromRemoteConfig: String by save(OVERRIDE_HOST_FROM_REMOTE_CONFIG_KEY, "")

    /**
     * Defaults apply only while the key is absent. Once a value is written, it is returned
     * instead.
     */
    var accelerationUpperBound: Float by save(ACCELERATION_UPPER_BOUND, 3.0F)
    var turnTopBound: Float by save(TURN_UPPER_BOUND, 0.44F)
    var speedLimit: Float by save(SPEED_LIMIT, 27.000003F)

    /**
     * This key is written inline rather than as a constant. It must stay unchanged for the same
     * reason as the constants.
     */
    var driveDetectionStartMode: Int by save(
        "DRIVE_DETECTION_START_MODE",
        SDK.DetectionStartMode.NONE.id
    )

    var isRemoteConfigNeedToUpdate: String by save(IS_REMOTE_CONFIG_NEED_TO_UPDATE, "")

    /**
     * Defaults to the UNKNOWN status id until a status is written.
     */
    var heartBeatStatus: Int by save(HEART_BEAT_STATUS, SDK.HearBeatStatus.UNKNOWN.id)

    var timeOfServerHeartBeat: Long by save(TS_OF_SERVER_HEARTBEAT, 0L)

    var timestampOfHeartBeatAppearance: Long by save(TS_OF_HEARTBEAT_APPEARANCE_ON_BACKEND, 0L)

    var vehiclesTimeDataVersion: String by save(VEHICLES_TIME_DATA_VERSION, "")

    //Impact WS interpreted url
    var impactInterpreterURL: String by save(IMPACT_INTERPRETER_URL, "")

    /**
     * -1 until a specs version has been stored, so any real version differs from the unset state.
     */
    var mappedTripSpecsVersion: Int by save(MAPPED_TRIP_SPECS_VERSION, -1)

    // time to check for update of map trips spectrum
    var mappedTripSpecsTimeToCheckForUpdate by save(MAPPED_TRIP_SPECS_CHECK_VERSION_TIME, 0L)

    // accelerometer rate Hz
    var accelerometerRateInHz: Int
        get() = read(ACCELER_RATE_HZ, 60)
        set(value) = set(ACCELER_RATE_HZ, value)

    // List of saved MAC addresses of registered vehicles
    var vehiclesAndDeviceMacAddresses: String
        get() = read(KEY_VEHICLE_DEVICE_REGISTERED_MAC, BaseSettings.NULL_STRING)
        set(value) = set(KEY_VEHICLE_DEVICE_REGISTERED_MAC, value)

    // Shows if vehicles device connected
    var isElmDeviceConnected: Boolean
        get() = read(KEY_ELM_DEVICE_CONNECTED, false)
        set(value) = set(KEY_ELM_DEVICE_CONNECTED, value)
    /**
     * 0 when no connection time has been stored.
     */
    var elmDeviceConnectedTimestamp: Long
        get() = read(KEY_ELM_DEVICE_CONNECTED_TIME, 0L)
        set(value) = set(KEY_ELM_DEVICE_CONNECTED_TIME, value)

    // sdk logging activated field
    var sdkLoggingActivated: Boolean by save(SDK_LOGGING_ACTIVATED, true)

    //List of vehicles for which a service activation message has already been sent
    var vehicleLastActivation: String? by save(KEY_VEHICLE_LAST_ACTIVATION, null)

    //ELM request frequency saved settings
    var elmRequestsFrequencySettings: String
        get() = read(KEY_ELM_REQUEST_FREQ_SETT, BaseSettings.NULL_STRING)
        set(value) = set(KEY_ELM_REQUEST_FREQ_SETT, value)

    //property that shows that power management settings are already shown to user for allow
    var powerManagementSettingsShown: Boolean
        get() = read(KEY_IS_POWER_MANAGEMENT_SETTINGS_SHOWN, false)
        set(value) = set(KEY_IS_POWER_MANAGEMENT_SETTINGS_SHOWN, value)

    //property that shows that autostart settings are already shown to user for allow
    var autostartSettingsShown: Boolean
        get() = read(KEY_IS_AUTOSTART_SETTINGS_SHOWN, false)
        set(value) = set(KEY_IS_AUTOSTART_SETTINGS_SHOWN, value)

    //property that shows that notification settings are already shown to user for allow
    var isNotificationSettingsShown: Boolean
        get() = read(KEY_IS_NOTIFICATION_SETTINGS_SHOWN, false)
        set(value) = set(KEY_IS_NOTIFICATION_SETTINGS_SHOWN, value)

    //property that shows that power management settings are blocked by user
    var powerManagementSettingsBlocked: Boolean by save(KEY_IS_POWER_MANAGEMENT_SETTINGS_BLOCKED, false)

    //property that shows that autostart settings are blocked by user
    var autostartSettingsBlocked: Boolean by save(KEY_IS_AUTOSTART_SETTINGS_BLOCKED, false)

    //property that shows that notification settings are blocked by user
    var notificationSettingsBlocked: Boolean by save(KEY_IS_NOTIFICATION_SETTINGS_BLOCKED, false)

    /**
     * Null when never stored. The delegate gets a null default, unlike the String properties that
     * default to "".
     */
    var advertisingId: String? by save(KEY_ADVERTISING_ID, null)

    var appSetId: String? by save(KEY_APP_SET_ID, null)

    var notificationCheckAndNeedToShow by save(NOTIFICATION_CHECK_AND_NEED_TO_SHOW, false)

    /**
     * Builds the property delegate for one key. The type of each property fixes which stored type
     * is used for that key.
     */
    private inline fun <reified T> save(key: String, default: T? = null) = SharedPreference(key, default, preferences)

    // Reads the stored value of type T; a missing String entry fails the non-null cast
    private inline fun <reified T> read(key: String, default: T?): T {
        // Dispatches on the reified type. A null default falls back to the matching BaseSettings
        // null constant, or false for Boolean. The platform getter is never passed null, except
        // for String.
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
     * Not reified, so the type is chosen from the runtime class of the value. Types other than the
     * five shown throw before anything is written.
     */
    private fun <T> set(key: String, value: T?) {
        // A null value is stored as BaseSettings.NULL_STRING under the String type, not as a
        // removed key.
        val newValue = value ?: BaseSettings.NULL_STRING
        preferences.edit().apply {
            // The branches return the Editor from putX, so this trailing apply() is
            // Editor.apply(), an asynchronous write. The outer apply is Kotlin's scope function.
            // Removing the inner call would drop the write.
            when (newValue) {
                is String -> putString(key, newValue)
                is Int -> putInt(key, newValue)
                is Boolean -> putBoolean(key, newValue)
                is Float -> putFloat(key, newValue)
                is Long -> putLong(key, newValue)
                else -> throw UnsupportedOperationException("Not yet implemented")
            }.apply()
        }
    }
}
