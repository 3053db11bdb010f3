package com.pelnorix.android.tracking.data.db.models

/**
 * What Rules.work computed for one fix. Speed is in m/s; acceleration (along the way, signed) and
 * lateral (to the left) come from the GPS speed and course, yaw is the turn rate in degrees per
 * second (counter-clockwise positive). accX/accY/accZ and gyroX/gyroY/gyroZ are the sensor
 * readings turned into the vehicle frame (forward, left, up; gravity removed from the
 * acceleration). establishedA: gravity is known; establishedB: the vehicle's heading in the phone
 * is known too.
 */
data class OutputModel(
    val time: Long,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Double,
    val speed: Double,
    val course: Double,
    val totalMeters: Double,
    val acceleration: Double,
    val lateral: Double,
    val yaw: Double,
    val accX: Double,
    val accY: Double,
    val accZ: Double,
    val gyroX: Double,
    val gyroY: Double,
    val gyroZ: Double,
    val establishedA: Boolean,
    val establishedB: Boolean
)
