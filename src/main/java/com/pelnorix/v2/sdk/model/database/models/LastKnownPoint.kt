/*
 * Maps one row of LastKnownPointTable: a latitude and longitude fix with its accuracy, the track
 * id it belongs to, and optional date and origin strings.
 */
package com.pelnorix.v2.sdk.model.database.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * Every field has a default, so Kotlin also generates a no-argument constructor; rows match on id
 * alone.
 */
@StorIOSQLiteType(table = "LastKnownPointTable")
data class LastKnownPoint(
    @field:StorIOSQLiteColumn(name = "id", key = true)
    var id: Int = 0,
    @field:StorIOSQLiteColumn(name = "track_id")
    var trackId: Int = 0,
    @field:StorIOSQLiteColumn(name = "latitude")
    var latitude: Double = 0.0,
    @field:StorIOSQLiteColumn(name = "longitude")
    var longitude: Double = 0.0,
    @field:StorIOSQLiteColumn(name = "accuracy")
    var accuracy: Float = 0f,
    @field:StorIOSQLiteColumn(name = "point_date")
    var pointDate: String? = null,
    @field:StorIOSQLiteColumn(name = "point_origin")
    var pointOrigin: String? = null
)
