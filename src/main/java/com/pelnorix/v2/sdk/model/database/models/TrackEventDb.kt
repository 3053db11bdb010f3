/*
 * Maps one row of EventsTable, one annotated property per column, so StorIO can read and write
 * tracked events. StorIO treats the column marked key = true as the row key when it updates or
 * deletes a stored object. That key is UNIQUE_ID, not ID, so two objects with equal UNIQUE_ID
 * values refer to the same row.
 */
package com.pelnorix.v2.sdk.model.database.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * Each name string must match its EventsTable column exactly, because StorIO reads and writes
 * columns by those names. Only accidentTrigger and uuid may be null; every numeric field defaults
 * to zero and type defaults to an empty string.
 */
@StorIOSQLiteType(table = "EventsTable")
data class TrackEventDb(

    @StorIOSQLiteColumn(name = "ID")
    var id: Int = 0,

    @StorIOSQLiteColumn(name = "UNIQUE_ID", key = true)
    var uniqueId: Long = 0,

    @StorIOSQLiteColumn(name = "type")
    var type: String = "",

    @StorIOSQLiteColumn(name = "timeStart")
    var timeStart: Double = 0.0,

    @StorIOSQLiteColumn(name = "duration")
    var duration: Double = 0.0,

    @StorIOSQLiteColumn(name = "pureDuration")
    var pureDuration: Double = 0.0,

    @StorIOSQLiteColumn(name = "speedStart")
    var speedStart: Double = 0.0,

    @StorIOSQLiteColumn(name = "speedStop")
    var speedStop: Double = 0.0,

    @StorIOSQLiteColumn(name = "speedMedian")
    var speedMedian: Double = 0.0,

    @StorIOSQLiteColumn(name = "prevEventSpeed")
    var prevEventSpeed: Double = 0.0,

    @StorIOSQLiteColumn(name = "accelerationDirect")
    var accelerationDirect: Double = 0.0,

    @StorIOSQLiteColumn(name = "accelerationLateral")
    var accelerationLateral: Double = 0.0,

    @StorIOSQLiteColumn(name = "accelerationVertical")
    var accelerationVertical: Double = 0.0,

    @StorIOSQLiteColumn(name = "accelerationDirectEnd")
    var accelerationDirectEnd: Double = 0.0,

    @StorIOSQLiteColumn(name = "accelerationLateralEnd")
    var accelerationLateralEnd: Double = 0.0,

    @StorIOSQLiteColumn(name = "accelerationVerticalEnd")
    var accelerationVerticalEnd: Double = 0.0,

    @StorIOSQLiteColumn(name = "accidentTrigger")
    var accidentTrigger: String? = null,

    @StorIOSQLiteColumn(name = "reliability")
    var reliability: Double = 0.0,

    @StorIOSQLiteColumn(name = "UUID")
    var uuid: String? = null
)
