/*
 * Holds the SampleTable column names and five getters that each build a CREATE TABLE statement
 * from them; nothing here runs SQL, so callers pick a variant and execute its text. The variants
 * grow by appending columns at the end: the base has 33 columns, _V7 adds accuracy, _V9 adds the
 * two screen columns, _V10 adds vehicle_indicators and quantile, and _V11 repeats the _V10 text
 * exactly. Because every statement is built from the same constants, renaming one constant changes
 * that column in all five schemas.
 */
package com.pelnorix.v2.sdk.model.database.tables

object SampleTable {
    /**
     * Table name shared by all five statements; none of them has IF NOT EXISTS, so running any of
     * them on a database that already holds this table fails.
     */
    const val TABLE = "SampleTable"
    /**
     * Only ID is uppercase; SQLite treats column names case-insensitively, so id and ID name the
     * same column in queries.
     */
    const val ID = "ID"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    /**
     * timestamp and tick_timestamp are declared INTEGER in every variant, whereas start_date and
     * end_date are declared STRING.
     */
    const val TIMESTAMP = "timestamp"
    const val TICK_TIMESTAMP = "tick_timestamp"
    const val SPEED_KMH = "speed_kmh"
    const val MIDSPEED = "midSpeed"
    const val COURSE = "course"
    const val HEIGHT = "height"
    const val ACCELERATION = "acceleration"
    const val DECELERATION = "deceleration"
    const val LATERAL = "lateral"
    const val YAW = "yaw"
    const val TOTAL_METERS = "total_meters"
    const val ESTABLISHED_INDEXA = "established_indexA"
    const val ESTABLISHED_INDEXB = "established_indexB"
    const val START_DATE = "start_date"
    const val END_DATE = "end_date"
    /**
     * unique_id carries no UNIQUE constraint in any variant, so SQLite accepts repeated values in
     * it.
     */
    const val UNIQUE_ID = "unique_id"
    const val NUMBER = "number"
    const val DEVICE_ID = "device_id"
    /**
     * Each acceleration and gyroscope axis has two REAL columns, this plain one and a matching
     * _original one below, and all twelve exist in every variant.
     */
    const val ACCELERATION_X = "acceleration_x"
    const val ACCELERATION_Y = "acceleration_y"
    const val ACCELERATION_Z = "acceleration_z"
    const val GYROSCOPE_X = "gyroscope_x"
    const val GYROSCOPE_Y = "gyroscope_y"
    const val GYROSCOPE_Z = "gyroscope_z"
    /**
     * accuracy appears only from createTableQuery_V7 on, as REAL.
     */
    const val ACCURACY = "accuracy"
    /**
     * screen_on and screen_blocked appear only from createTableQuery_V9 on, both as INTEGER.
     */
    const val SCREEN_ON = "screen_on"
    const val SCREEN_BLOCKED = "screen_blocked"
    const val ACCELERATION_X_ORIGINAL = "acceleration_x_original"
    const val ACCELERATION_Y_ORIGINAL = "acceleration_y_original"
    const val ACCELERATION_Z_ORIGINAL = "acceleration_z_original"
    const val GYROSCOPE_X_ORIGINAL = "gyroscope_x_original"
    const val GYROSCOPE_Y_ORIGINAL = "gyroscope_y_original"
    const val GYROSCOPE_Z_ORIGINAL = "gyroscope_z_original"
    /**
     * vehicle_indicators and quantile appear only in createTableQuery_V10 and _V11, both as TEXT.
     */
    const val VEHICLE_INDICATORS = "vehicle_indicators"
    const val QUANTILE = "quantile"


    /**
     * Base schema of 33 columns; the text begins "CREATE TABLE SampleTable  ( ID INTEGER PRIMARY
     * KEY AUTOINCREMENT, latitude REAL," and ends "gyroscope_z_original REAL );". The property has
     * no backing field, so each read calls the getter. Every segment but the last ends with a
     * comma, so appending a column means adding a comma to the current last segment, as _V7 does.
     * With AUTOINCREMENT, SQLite does not reuse an ID after its row is deleted.
     */
    val createTableQuery: String
        get() = ("CREATE TABLE " + TABLE + "  ( "
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LATITUDE + " REAL,"
                + LONGITUDE + " REAL,"
                + TIMESTAMP + " INTEGER,"
                + TICK_TIMESTAMP + " INTEGER,"
                + SPEED_KMH + " REAL,"
                + MIDSPEED + " REAL,"
                + COURSE + " REAL,"
                + HEIGHT + " INTEGER,"
                + ACCELERATION + " REAL,"
                + DECELERATION + " REAL,"
                + LATERAL + " REAL,"
                + YAW + " REAL,"
                + TOTAL_METERS + " REAL,"
                + ESTABLISHED_INDEXA + " INTEGER,"
                + ESTABLISHED_INDEXB + " INTEGER,"
                + START_DATE + " STRING,"
                + END_DATE + " STRING,"
                + UNIQUE_ID + " INTEGER,"
                + NUMBER + " INTEGER,"
                + DEVICE_ID + " STRING,"
                + ACCELERATION_X + " REAL,"
                + ACCELERATION_Y + " REAL,"
                + ACCELERATION_Z + " REAL,"
                + GYROSCOPE_X + " REAL,"
                + GYROSCOPE_Y + " REAL,"
                + GYROSCOPE_Z + " REAL,"
                + ACCELERATION_X_ORIGINAL + " REAL,"
                + ACCELERATION_Y_ORIGINAL + " REAL,"
                + ACCELERATION_Z_ORIGINAL + " REAL,"
                + GYROSCOPE_X_ORIGINAL + " REAL,"
                + GYROSCOPE_Y_ORIGINAL + " REAL,"
                + GYROSCOPE_Z_ORIGINAL + " REAL"
                + " );")


    /**
     * Base schema plus accuracy REAL, 34 columns; here gyroscope_z_original REAL gains the
     * trailing comma so that accuracy can close the list.
     */
    val createTableQuery_V7: String
        get() = ("CREATE TABLE " + TABLE + "  ( "
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LATITUDE + " REAL,"
                + LONGITUDE + " REAL,"
                + TIMESTAMP + " INTEGER,"
                + TICK_TIMESTAMP + " INTEGER,"
                + SPEED_KMH + " REAL,"
                + MIDSPEED + " REAL,"
                + COURSE + " REAL,"
                + HEIGHT + " INTEGER,"
                + ACCELERATION + " REAL,"
                + DECELERATION + " REAL,"
                + LATERAL + " REAL,"
                + YAW + " REAL,"
                + TOTAL_METERS + " REAL,"
                + ESTABLISHED_INDEXA + " INTEGER,"
                + ESTABLISHED_INDEXB + " INTEGER,"
                + START_DATE + " STRING,"
                + END_DATE + " STRING,"
                + UNIQUE_ID + " INTEGER,"
                + NUMBER + " INTEGER,"
                + DEVICE_ID + " STRING,"
                + ACCELERATION_X + " REAL,"
                + ACCELERATION_Y + " REAL,"
                + ACCELERATION_Z + " REAL,"
                + GYROSCOPE_X + " REAL,"
                + GYROSCOPE_Y + " REAL,"
                + GYROSCOPE_Z + " REAL,"
                + ACCELERATION_X_ORIGINAL + " REAL,"
                + ACCELERATION_Y_ORIGINAL + " REAL,"
                + ACCELERATION_Z_ORIGINAL + " REAL,"
                + GYROSCOPE_X_ORIGINAL + " REAL,"
                + GYROSCOPE_Y_ORIGINAL + " REAL,"
                + GYROSCOPE_Z_ORIGINAL + " REAL,"
                + ACCURACY + " REAL"
                + " );")




    /**
     * Adds screen_on and screen_blocked as INTEGER after accuracy, for 36 columns; screen_blocked
     * now ends the list.
     */
    val createTableQuery_V9: String
        get() = ("CREATE TABLE " + TABLE + "  ( "
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LATITUDE + " REAL,"
                + LONGITUDE + " REAL,"
                + TIMESTAMP + " INTEGER,"
                + TICK_TIMESTAMP + " INTEGER,"
                + SPEED_KMH + " REAL,"
                + MIDSPEED + " REAL,"
                + COURSE + " REAL,"
                + HEIGHT + " INTEGER,"
                + ACCELERATION + " REAL,"
                + DECELERATION + " REAL,"
                + LATERAL + " REAL,"
                + YAW + " REAL,"
                + TOTAL_METERS + " REAL,"
                + ESTABLISHED_INDEXA + " INTEGER,"
                + ESTABLISHED_INDEXB + " INTEGER,"
                + START_DATE + " STRING,"
                + END_DATE + " STRING,"
                + UNIQUE_ID + " INTEGER,"
                + NUMBER + " INTEGER,"
                + DEVICE_ID + " STRING,"
                + ACCELERATION_X + " REAL,"
                + ACCELERATION_Y + " REAL,"
                + ACCELERATION_Z + " REAL,"
                + GYROSCOPE_X + " REAL,"
                + GYROSCOPE_Y + " REAL,"
                + GYROSCOPE_Z + " REAL,"
                + ACCELERATION_X_ORIGINAL + " REAL,"
                + ACCELERATION_Y_ORIGINAL + " REAL,"
                + ACCELERATION_Z_ORIGINAL + " REAL,"
                + GYROSCOPE_X_ORIGINAL + " REAL,"
                + GYROSCOPE_Y_ORIGINAL + " REAL,"
                + GYROSCOPE_Z_ORIGINAL + " REAL,"
                + ACCURACY + " REAL,"
                + SCREEN_ON + " INTEGER,"
                + SCREEN_BLOCKED + " INTEGER"
                + " );")

    /**
     * Adds vehicle_indicators and quantile as TEXT, for 38 columns; SQLite gives TEXT columns text
     * affinity, so numbers written there are stored as text.
     */
    val createTableQuery_V10: String
        get() = ("CREATE TABLE " + TABLE + "  ( "
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LATITUDE + " REAL,"
                + LONGITUDE + " REAL,"
                + TIMESTAMP + " INTEGER,"
                + TICK_TIMESTAMP + " INTEGER,"
                + SPEED_KMH + " REAL,"
                + MIDSPEED + " REAL,"
                + COURSE + " REAL,"
                + HEIGHT + " INTEGER,"
                + ACCELERATION + " REAL,"
                + DECELERATION + " REAL,"
                + LATERAL + " REAL,"
                + YAW + " REAL,"
                + TOTAL_METERS + " REAL,"
                + ESTABLISHED_INDEXA + " INTEGER,"
                + ESTABLISHED_INDEXB + " INTEGER,"
                + START_DATE + " STRING,"
                + END_DATE + " STRING,"
                + UNIQUE_ID + " INTEGER,"
                + NUMBER + " INTEGER,"
                + DEVICE_ID + " STRING,"
                + ACCELERATION_X + " REAL,"
                + ACCELERATION_Y + " REAL,"
                + ACCELERATION_Z + " REAL,"
                + GYROSCOPE_X + " REAL,"
                + GYROSCOPE_Y + " REAL,"
                + GYROSCOPE_Z + " REAL,"
                + ACCELERATION_X_ORIGINAL + " REAL,"
                + ACCELERATION_Y_ORIGINAL + " REAL,"
                + ACCELERATION_Z_ORIGINAL + " REAL,"
                + GYROSCOPE_X_ORIGINAL + " REAL,"
                + GYROSCOPE_Y_ORIGINAL + " REAL,"
                + GYROSCOPE_Z_ORIGINAL + " REAL,"
                + ACCURACY + " REAL,"
                + SCREEN_ON + " INTEGER,"
                + SCREEN_BLOCKED + " INTEGER,"
                + VEHICLE_INDICATORS + " TEXT,"
                + QUANTILE + " TEXT"
                + " );")

    /**
     * Produces exactly the same statement text as createTableQuery_V10, column for column, so the
     * two create identical tables.
     */
    val createTableQuery_V11: String
        get() = ("CREATE TABLE " + TABLE + "  ( "
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LATITUDE + " REAL,"
                + LONGITUDE + " REAL,"
                + TIMESTAMP + " INTEGER,"
                + TICK_TIMESTAMP + " INTEGER,"
                + SPEED_KMH + " REAL,"
                + MIDSPEED + " REAL,"
                + COURSE + " REAL,"
                + HEIGHT + " INTEGER,"
                + ACCELERATION + " REAL,"
                + DECELERATION + " REAL,"
                + LATERAL + " REAL,"
                + YAW + " REAL,"
                + TOTAL_METERS + " REAL,"
                + ESTABLISHED_INDEXA + " INTEGER,"
                + ESTABLISHED_INDEXB + " INTEGER,"
                + START_DATE + " STRING,"
                + END_DATE + " STRING,"
                + UNIQUE_ID + " INTEGER,"
                + NUMBER + " INTEGER,"
                + DEVICE_ID + " STRING,"
                + ACCELERATION_X + " REAL,"
                + ACCELERATION_Y + " REAL,"
                + ACCELERATION_Z + " REAL,"
                + GYROSCOPE_X + " REAL,"
                + GYROSCOPE_Y + " REAL,"
                + GYROSCOPE_Z + " REAL,"
                + ACCELERATION_X_ORIGINAL + " REAL,"
                + ACCELERATION_Y_ORIGINAL + " REAL,"
                + ACCELERATION_Z_ORIGINAL + " REAL,"
                + GYROSCOPE_X_ORIGINAL + " REAL,"
                + GYROSCOPE_Y_ORIGINAL + " REAL,"
                + GYROSCOPE_Z_ORIGINAL + " REAL,"
                + ACCURACY + " REAL,"
                + SCREEN_ON + " INTEGER,"
                + SCREEN_BLOCKED + " INTEGER,"
                + VEHICLE_INDICATORS + " TEXT,"
                + QUANTILE + " TEXT"
                + " );")

}
