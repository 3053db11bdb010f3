/*
 * Maps one row of StageTrackPointTable through StorIO annotations: one point of a track, tied to
 * its track by unique_id and to a device by dev_id. It holds distance, speed, position, heading,
 * alert and speed-limit values, plus two boolean flags.
 */
package com.pelnorix.v2.sdk.model.databaseStage.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * The key is the integer ID column, which defaults to 0. Several property names differ from their
 * column names (trackId is unique_id, pointDate is timestamp, miDSpeed is midSpeed), so where
 * clauses must use the column names. equals and hashCode are the generated ones over all twenty
 * properties.
 */
@StorIOSQLiteType(table = "StageTrackPointTable")
data class TrackPointForDb(
        @StorIOSQLiteColumn(name = "ID", key = true) var id: Int = 0,
        @StorIOSQLiteColumn(name = "dev_id") var deviceId: String? = null,
        @StorIOSQLiteColumn(name = "unique_id") var trackId: String? = null,
        @StorIOSQLiteColumn(name = "number") var number: Int = 0,
        @StorIOSQLiteColumn(name = "total_meters") var totalMeters: Double = 0.toDouble(),
        @StorIOSQLiteColumn(name = "speed_kmh") var speed: Double = 0.toDouble(),
        @StorIOSQLiteColumn(name = "midSpeed") var miDSpeed: Double = 0.toDouble(),
        @StorIOSQLiteColumn(name = "timestamp") var pointDate: String? = null,
        @StorIOSQLiteColumn(name = "latitude") var latitude: Double = 0.toDouble(),
        @StorIOSQLiteColumn(name = "longitude") var longitude: Double = 0.toDouble(),
        @StorIOSQLiteColumn(name = "height") var height: Double = 0.toDouble(),
        @StorIOSQLiteColumn(name = "course") var course: Double = 0.toDouble(),
        @StorIOSQLiteColumn(name = "yaw") var yaw: Double = 0.toDouble(),
        @StorIOSQLiteColumn(name = "lateral") var lateral: Double = 0.toDouble(),
        @StorIOSQLiteColumn(name = "alert_type") var alertType: String? = null,
        @StorIOSQLiteColumn(name = "alert_value") var alertValue: Double = 0.toDouble(),
        @StorIOSQLiteColumn(name = "speed_type") var speedType: String? = null,
        @StorIOSQLiteColumn(name = "speed_limit") var speedLimit: Int = 0,
        @StorIOSQLiteColumn(name = "phone_usage") var phoneUsage: Boolean = false,
        @StorIOSQLiteColumn(name = "cornering") var cornering: Boolean = false)
