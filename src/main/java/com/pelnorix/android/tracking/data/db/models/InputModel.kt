package com.pelnorix.android.tracking.data.db.models

/**
 * One location fix with the sensor readings taken with it, as Rules.work reads it. Time is in
 * milliseconds, speed in m/s, course in degrees clockwise from north; speed and course are null
 * when the fix has none. Accelerometer (m/s²) and gyroscope (rad/s) values are in the phone frame.
 */
data class InputModel(
    val time: Long,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Double,
    val speed: Double?,
    val course: Double?,
    val accX: Double,
    val accY: Double,
    val accZ: Double,
    val gyroX: Double,
    val gyroY: Double,
    val gyroZ: Double
)
