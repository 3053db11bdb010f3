/*
 * Maps a heartbeat reply from the server: feature switches, timing intervals, location accuracy,
 * beacon distance and the next logging date, each read by its Gson key. Both period settings
 * arrive as nested objects, and Period unwraps each one into a single Long. Every parameter has a
 * default, so Kotlin generates a no-argument constructor and any absent key keeps its default.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName

/**
 * EnableTracking and EnableRealTimeLocation are nullable, so read them null-safely; a missing
 * EnableLogging reads as false.
 */
internal data class HeartbeatResponse(
    @SerializedName("EnableLogging") var enableLogging: Boolean = false,
    @SerializedName("EnableTracking") var enableTracking: Boolean? = false,
    @SerializedName("EnableRealTimeLocation") var enableRealTimeLocation: Boolean? = false,
    // The settings that SdkHandlerQueue copies into SdkSettings (same types there).
    @SerializedName("HeartbeatRestorePeriod") var heartbeatRestorePeriod: Period? = null,
    @SerializedName("HeartbeatSavePeriodOnFailure") var heartbeatSavePeriodOnFailure: Period? = null,
    @SerializedName("HeartbeatInterval") var heartbeatInterval: Long? = null,
    @SerializedName("NextLoggingDate") var nextLoggingDate: java.util.Date? = null,
    @SerializedName("RealTimeLocationInterval") var realTimeLocationInterval: Long? = null,
    @SerializedName("RealTimeLocationAccuracy") var realTimeLocationAccuracy: Float? = null,
    @SerializedName("EnableBluetoothBeacon") var enableBluetoothBeacon: Boolean? = null,
    @SerializedName("BluetoothBeaconNearbyDistance") var bluetoothBeaconNearbyDistance: Float? = null
): BaseResult() {
    /**
     * Matches a JSON object that holds one Period number, so a bare number sent as
     * HeartbeatRestorePeriod or HeartbeatSavePeriodOnFailure would fail to parse.
     */
    data class Period(@SerializedName("Period") val period: Long)
}
