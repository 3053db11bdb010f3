package com.pelnorix.v2.sdk.model.database.tables

/*
 * The tables of the HF events of a track: the event rows and, keyed like them by UNIQUE_ID (the
 * track), type and timeStart, their start and end points and their value ranges. Each versioned
 * query equals the older one plus the columns that DbHelper's upgrade step of that version adds.
 */

/** CREATE TABLE [table] with an autoincrement id column [id] followed by [columns]. */
internal fun createTable(table: String, columns: List<String>, id: String = "ID") =
    "CREATE TABLE $table ($id INTEGER PRIMARY KEY AUTOINCREMENT, ${columns.joinToString(", ")});"

object EventsTable {
    const val TABLE = "EventsTable"
    private val v12 = listOf("UNIQUE_ID INTEGER", "type TEXT", "timeStart REAL", "duration REAL", "speedStart REAL",
        "speedMedian REAL", "accelerationDirect REAL", "accelerationLateral REAL", "accelerationVertical REAL")
    private val v13 = v12 + "speedStop REAL"
    private val v14 = v13 + "pureDuration REAL"
    private val v17 = v14 + listOf("prevEventSpeed REAL", "accelerationDirectEnd REAL", "accelerationLateralEnd REAL", "accelerationVerticalEnd REAL")
    private val v20 = v17 + listOf("accidentTrigger TEXT", "reliability REAL")

    val createTableQuery get() = createTable(TABLE, v12)
    val createTableQueryV13 get() = createTable(TABLE, v13)
    val createTableQueryV14 get() = createTable(TABLE, v14)
    val createTableQueryV17 get() = createTable(TABLE, v17)
    /** Step 20 adds accidentTrigger and reliability. */
    val createTableQueryV20 get() = createTable(TABLE, v20)
    /** Step 21 adds UUID. */
    val createTableQueryV21 get() = createTable(TABLE, v20 + "UUID TEXT")
}

/** A table of event points (start or end). */
open class EventPointTable internal constructor(val table: String) {
    val createTableQuery get() = createTable(table, listOf("UNIQUE_ID INTEGER", "type TEXT", "timeStart REAL", "latitude REAL", "longitude REAL"))
}

object EventsStartPointTable : EventPointTable("EventsStartPointTable")
object EventsStopPointTable : EventPointTable("EventsStopPointTable")

/** A table of event value ranges; version 17 adds the quantiles and the median. */
open class EventRangeTable internal constructor(val table: String) {
    private val base = listOf("UNIQUE_ID INTEGER", "type TEXT", "timeStart REAL", "max REAL", "min REAL")

    val createTableQuery get() = createTable(table, base)
    val createTableQueryV17 get() = createTable(table, base + listOf("quantile_95 REAL", "median REAL", "quantile_05 REAL"))
}

object RangeDirectTable : EventRangeTable("RangeDirectTable")
object RangeLateralTable : EventRangeTable("RangeLateralTable")
object RangeVerticalTable : EventRangeTable("RangeVerticalTable")
object RangeAccuracyTable : EventRangeTable("RangeAccuracyTable")
object RangeSpeedTable : EventRangeTable("RangeSpeedTable")
