/*
 * Maps a tracked event's start point (type, start time and coordinates) to a row of
 * EventsStartPointTable through StorIO annotations.
 */
package com.pelnorix.v2.sdk.model.database.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * UNIQUE_ID, type and timeStart together form the StorIO key, while ID is stored as an ordinary
 * column outside it.
 */
@StorIOSQLiteType(table = "EventsStartPointTable")
data class TrackEventStartPointDb(
        @StorIOSQLiteColumn(name = "ID") var id: Int = 0,
        @StorIOSQLiteColumn(key = true, name = "UNIQUE_ID") var uniqueId: Long = 0L,
        @StorIOSQLiteColumn(key = true, name = "type") var type: String = "",
        @StorIOSQLiteColumn(key = true, name = "timeStart") var timeStart: Double = 0.0,
        @StorIOSQLiteColumn(name = "latitude") var latitude: Double = 0.0,
        @StorIOSQLiteColumn(name = "longitude") var longitude: Double = 0.0
)
