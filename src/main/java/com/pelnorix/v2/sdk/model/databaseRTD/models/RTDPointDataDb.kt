/*
 * Defines one point record that serves both as a Gson JSON model and as a StorIO SQLite row in the
 * table RTDTable, with each property tied to a JSON key and a column of the same name. The StorIO
 * annotation processor generates the resolvers that read and write these rows, and Gson maps the
 * same fields to and from JSON. Location fields cannot be null, while the sensor, battery and
 * status fields can.
 */
package com.pelnorix.v2.sdk.model.databaseRTD.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType
import java.util.UUID

@StorIOSQLiteType(table = "RTDTable")
data class RTDPointDataDb(
    @Expose(deserialize = false)
    @SerializedName("Id")
    @StorIOSQLiteColumn(name = "Id", key = true)
    var id: String = UUID.randomUUID().toString(),

    @SerializedName("AccX")
    @StorIOSQLiteColumn(name = "AccX")
    val accX: Double?,
    @SerializedName("AccY")
    @StorIOSQLiteColumn(name = "AccY")
    val accY: Double?,
    @SerializedName("AccZ")
    @StorIOSQLiteColumn(name = "AccZ")
    val accZ: Double?,
    @SerializedName("PowerStatus")
    @StorIOSQLiteColumn(name = "PowerStatus")
    val powerStatus: String?,
    @SerializedName("Battery")
    @StorIOSQLiteColumn(name = "Battery")
    val batteryLevel: Int?,
    @SerializedName("BatteryVoltage")
    @StorIOSQLiteColumn(name = "BatteryVoltage")
    val batteryVoltage: Int?,
    @SerializedName("Latitude")
    @StorIOSQLiteColumn(name = "Latitude")
    val latitude: Double,
    @SerializedName("Longitude")
    @StorIOSQLiteColumn(name = "Longitude")
    val longitude: Double,
    @SerializedName("Altitude")
    @StorIOSQLiteColumn(name = "Altitude")
    val altitude: Double,
    @SerializedName("Accuracy")
    @StorIOSQLiteColumn(name = "Accuracy")
    val accuracy: Float,
    @SerializedName("Course")
    @StorIOSQLiteColumn(name = "Course")
    val course: Float,
    @SerializedName("SatellitesCount")
    @StorIOSQLiteColumn(name = "SatellitesCount")
    val satellitesCount: Int,
    @SerializedName("DeviceDT")
    @StorIOSQLiteColumn(name = "DeviceDT")
    val deviceDT: Long?,
    @SerializedName("GyroX")
    @StorIOSQLiteColumn(name = "GyroX")
    val gyroX: Double?,
    @SerializedName("GyroY")
    @StorIOSQLiteColumn(name = "GyroY")
    val gyroY: Double?,
    @SerializedName("GyroZ")
    @StorIOSQLiteColumn(name = "GyroZ")
    val gyroZ: Double?,
    @SerializedName("MessageType")
    @StorIOSQLiteColumn(name = "MessageType")
    val messageType: String?,
    @SerializedName("NetworkStatus")
    @StorIOSQLiteColumn(name = "NetworkStatus")
    val networkStatus: String?,
    @SerializedName("Speed")
    @StorIOSQLiteColumn(name = "Speed")
    val speed: Float?,
    @SerializedName("Status")
    @StorIOSQLiteColumn(name = "Status")
    val status: String?,
    @SerializedName("UserId")
    @StorIOSQLiteColumn(name = "UserId")
    val userId: String?,
    @SerializedName("VehicleIndicators")
    @StorIOSQLiteColumn(name = "VehicleIndicators")
    val vehicleIndicators: String?,
    @SerializedName("Events")
    @StorIOSQLiteColumn(name = "Events")
    val events: String = "",
    @SerializedName("OdometerInitialValue")
    @StorIOSQLiteColumn(name = "OdometerInitialValue")
    val odometer: Int = 0
)
