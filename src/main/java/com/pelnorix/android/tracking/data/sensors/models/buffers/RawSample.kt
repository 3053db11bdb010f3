/*
 * Gson-mapped single reading of three accelerometer axes, three gyroscope axes, GPS speed, time
 * and index, with every field defaulting to zero.
 */
package com.pelnorix.android.tracking.data.sensors.models.buffers

import com.google.gson.annotations.SerializedName

data class RawSample(
    @SerializedName("AccX")
    val accX: Double = 0.0,
    @SerializedName("AccY")
    val accY: Double = 0.0,
    @SerializedName("AccZ")
    val accZ: Double = 0.0,
    @SerializedName("GpsSpeed")
    val gpsSpeed: Double = 0.0,
    @SerializedName("GyroX")
    val gyroX: Double = 0.0,
    @SerializedName("GyroY")
    val gyroY: Double = 0.0,
    @SerializedName("GyroZ")
    val gyroZ: Double = 0.0,
    @SerializedName("Time")
    val time: Long = 0,
    @SerializedName("Index")
    val index: Long = 0
){
    /**
     * True only when all readings and time are zero; index is not checked, so a sample whose only
     * nonzero value is its index still counts as empty.
     */
    fun isEmpty() = accX == 0.0
            && accY == 0.0
            && accZ == 0.0
            && gpsSpeed == 0.0
            && gyroX == 0.0
            && gyroY == 0.0
            && gyroZ == 0.0
            && time == 0L

}
