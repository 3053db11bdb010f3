/*
 * Holds the texts a heartbeat request is built from. A HeartbeatReason's value becomes the text of
 * the REASON param, and each HeartbeatParamEnum supplies the Name of one param. Fixed reasons are
 * singleton objects, while CUSTOM carries whatever text the caller gives.
 */
package com.pelnorix.v2.sdk.server.model

/** Why a heartbeat was sent; value is the text sent as its REASON param. */
sealed class HeartbeatReason(val value: String) {
    object WIFI_START : HeartbeatReason("Wi-Fi on")
    object WIFI_LOST : HeartbeatReason("Wi-Fi off")
    object GPS_START : HeartbeatReason("GPS on")
    object GPS_LOST : HeartbeatReason("GPS off")
    object CHARGING_START : HeartbeatReason("Charging started")
    object CHARGING_END : HeartbeatReason("Charging ended")
    object REGULAR : HeartbeatReason("Regular")
    object SDK_ENABLED_BY_USER : HeartbeatReason("SDK enabled by user")
    object SDK_DISABLED_BY_USER : HeartbeatReason("SDK disabled by user")
    object DISABLE_SDK_WITH_UPLOAD : HeartbeatReason("SDK disabled after upload")
    object LOG_IN : HeartbeatReason("Log in")
    object LOG_OUT : HeartbeatReason("Log out")
    object POWER_SAVING_MODE_SWITCHED : HeartbeatReason("Power saving mode switched")
    object TRACK_START : HeartbeatReason("Track started")
    object TRACK_END : HeartbeatReason("Track ended")
    object SYSTEM_CLOCK_CHANGED : HeartbeatReason("System clock changed")
    /**
     * Any text is accepted, including one equal to a fixed reason's value, so two different
     * reasons can send the same text.
     */
    class CUSTOM(name: String) : HeartbeatReason(name)
}

/** The names of a heartbeat's params: the constant's name in PascalCase, e.g. "DeviceHasRooted". */
enum class HeartbeatParamEnum {
    NETWORK_PROVIDER_ENABLED, DEVICE_HAS_ROOTED, HAS_MOCK_LOCATION, JAIL_BROKEN, SDK_VERSION,
    DEVICE_OS_VERSION, DEVICE_MODEL, APPLICATION, BATTERY_CHARGE_STATE, GPS_PERMISSION_GRANTED,
    MOTION_ACTIVITY_AVAILABLE, GPS_AVAILABLE, POWER_SAVING_MODE_STATUS, SDK_SERVICE_STARTED,
    SYSTEM_CLOCK_CHANGED, DEVICE_ID, TRACK_COUNT, LAST_KNOWN_LATITUDE, LAST_KNOWN_LONGITUDE,
    ADVERTISING_ID, REASON, IS_BLE_ENABLED, IS_HF_ENABLED;

    /**
     * Splits on underscores, lowercases each word and capitalises its first letter, so
     * IS_HF_ENABLED gives "IsHfEnabled" and SDK_VERSION gives "SdkVersion". Renaming a constant
     * therefore changes the name that is sent.
     */
    val value: String = name.split('_').joinToString("") { it.lowercase().replaceFirstChar(Char::uppercase) }
}
