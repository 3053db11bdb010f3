/*
 * Describes one real-time data point for Gson, with each property bound by @SerializedName to a
 * capitalized JSON key, so Kotlin property names can change without changing the wire format.
 */
package com.pelnorix.v2.sdk.model.realtime.model

import com.google.gson.annotations.SerializedName
import com.pelnorix.android.tracking.data.sensors.models.Event

/**
 * Every field except events is nullable, so a point may carry any subset of readings; events
 * starts as an empty mutable list that callers can append to.
 */
data class RTDPointData(
    @SerializedName("AccX")
    val accX: Double?,
    @SerializedName("AccY")
    val accY: Double?,
    @SerializedName("AccZ")
    val accZ: Double?,
    @SerializedName("PowerStatus")
    val powerStatus: String?,
    @SerializedName("Battery")
    val batteryLevel: Int?,
    @SerializedName("Coords")
    val coords: Coordinate?,
    @SerializedName("DeviceDT")
    val deviceDT: Long?,
    @SerializedName("GyroX")
    val gyroX: Double?,
    @SerializedName("GyroY")
    val gyroY: Double?,
    @SerializedName("GyroZ")
    val gyroZ: Double?,
    @SerializedName("MessageType")
    val messageType: String?,
    @SerializedName("NetworkStatus")
    val networkStatus: String?,
    @SerializedName("Speed")
    val speed: Double?,
    @SerializedName("Status")
    val status: String?,
    @SerializedName("UserId")
    val userId: String?,
    @SerializedName("VehicleIndicators")
    val vehicleIndicators: String?,
    @SerializedName("Events")
    val events: MutableList<Event> = mutableListOf()
)
