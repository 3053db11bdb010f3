package com.pelnorix.v2.sdk.model.databaseStage.tables

import com.pelnorix.v2.sdk.model.database.tables.createTable

/*
 * The tables of the stage cache of server tracks. Track, short-track and address rows are keyed by
 * unique_id (the track token) and device_id; point and tag rows have their own ID and are found by
 * unique_id and dev_id.
 */

private fun columns(type: String, vararg names: String) = names.map { "$it $type" }

private fun plainTable(table: String, columns: List<String>) = "CREATE TABLE $table (${columns.joinToString(", ")});"

object StageTrackTable {
    const val TABLE = "StageTrackTable"
    private val v1 = columns("TEXT", "device_id", "unique_id", "address_start", "address_end", "start_date", "end_date") +
        columns("INTEGER", "acceleration_count", "deceleration_count", "has_origin_changed") +
        columns("REAL", "distance", "duration", "rating", "phone_usage", "mid_over_speed_mileage", "high_over_speed_mileage") +
        columns("TEXT", "original_code", "driving_tips", "share_type", "city_start", "city_finish") +
        columns("REAL", "rating_cornering", "rating_acceleration", "rating_braking", "rating_speeding",
            "rating_phoneusage", "rating_timeofday")

    val createTableQuery get() = plainTable(TABLE, v1)
    /** Version 4 adds the ratings on the 100 scale. */
    val createTableQueryV4 get() = plainTable(TABLE, v1 + columns("REAL", "rating_100", "rating_cornering_100",
        "rating_acceleration_100", "rating_braking_100", "rating_speeding_100", "rating_phoneusage_100", "rating_timeofday_100"))
}

object StageShortTrackTable {
    const val TABLE = "StageShortTrackTable"
    val createTableQuery get() = plainTable(TABLE, columns("TEXT", "device_id", "unique_id", "date_updated"))
}

/** Start or finish address of a track, split into its parts. */
open class StageTrackAddressPartsTable internal constructor(val table: String) {
    val createTableQuery get() = plainTable(table, columns("TEXT", "device_id", "unique_id", "country_code", "country",
        "county", "postal_code", "state", "city", "dis_tinct", "street", "house"))
}

object StageTrackAddressStartPartsTable : StageTrackAddressPartsTable("StageTrackAddressStartPartsTable")
object StageTrackAddressFinishPartsTable : StageTrackAddressPartsTable("StageTrackAddressFinishPartsTable")

object StageTrackPointTable {
    const val TABLE = "StageTrackPointTable"
    private val v1 = columns("TEXT", "dev_id", "unique_id") + columns("INTEGER", "number") +
        columns("REAL", "total_meters", "speed_kmh", "midSpeed") + columns("TEXT", "timestamp") +
        columns("REAL", "latitude", "longitude", "height", "course", "yaw", "lateral") +
        columns("TEXT", "alert_type") + columns("REAL", "alert_value") + columns("TEXT", "speed_type") +
        columns("INTEGER", "speed_limit", "phone_usage")

    val createTableQuery get() = createTable(TABLE, v1)
    /** Version 3 adds cornering, as DbHelperStage's step 3 does. */
    val createTableQueryV3 get() = createTable(TABLE, v1 + "cornering INTEGER")
}

object StageTrackTagTable {
    const val TABLE = "StageTrackTagTable"
    val createTableQuery get() = createTable(TABLE, columns("TEXT", "dev_id", "unique_id", "name", "sourceType", "source"))
}
