/*
 * Stores one raw sensor sample in RawSamplesTable: accelerometer and gyroscope axes, GPS speed, a
 * time, a SampleSource and an index, tied to a buffer by BUFFER_ID.
 */
package com.pelnorix.v2.sdk.model.database.models.buffers

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * BUFFER_ID holds a String, matching BufferDB.uuid rather than its Int id. Only ID is the key and
 * it defaults to null, while every other field except bufferId defaults to zero or BEFORE.
 */
@StorIOSQLiteType(table = "RawSamplesTable")
data class RawSampleDB(
    @StorIOSQLiteColumn(name = "BUFFER_ID") val bufferId: String,
    @StorIOSQLiteColumn(name = "ACC_X") val accX: Double = 0.0,
    @StorIOSQLiteColumn(name = "ACC_Y") val accY: Double = 0.0,
    @StorIOSQLiteColumn(name = "ACC_Z") val accZ: Double = 0.0,
    @StorIOSQLiteColumn(name = "GPS_SPEED") val gpsSpeed: Double = 0.0,
    @StorIOSQLiteColumn(name = "GYRO_X") val gyroX: Double = 0.0,
    @StorIOSQLiteColumn(name = "GYRO_Y") val gyroY: Double = 0.0,
    @StorIOSQLiteColumn(name = "GYRO_Z") val gyroZ: Double = 0.0,
    @StorIOSQLiteColumn(name = "TIME") val time: Long = 0L,
    @StorIOSQLiteColumn(name = "SAMPLE_SOURCE") val source: SampleSource = SampleSource.BEFORE,
    @StorIOSQLiteColumn(name = "SAMPLE_INDEX") val index: Long = 0L,
    @StorIOSQLiteColumn(key = true, name = "ID") val id: Int? = null
)
