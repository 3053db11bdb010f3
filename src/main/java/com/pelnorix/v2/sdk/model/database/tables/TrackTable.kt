/*
 * Holds TrackTable column names, the numeric codes stored for a track's state, and four CREATE
 * TABLE texts, each adding one column at the end of the one before.
 */
package com.pelnorix.v2.sdk.model.database.tables

object TrackTable {
    const val TABLE = "TrackTable"
    const val ID = "id"
    const val TRACK_ID = "track_id"
    const val TRACK_STATE = "track_state"
    const val START_DATE = "start_date"
    const val STOP_REASON = "stop_reason"
    const val START_REASON = "start_reason"

    /**
     * Stored by value, not ordinal: RUNNING is written as 1 though its ordinal is 0, so lookups
     * from a stored number must compare against value.
     */
    enum class STATE(val value: Int) {
        RUNNING(1),
        STOPPED(2),
        SENT(3),
        FAILED_TO_SEND(4)
    }

    /**
     * track_id is UNIQUE in every variant, so inserting a second row with the same track id fails
     * unless a conflict clause says otherwise.
     */
    val createTableQuery: String
        get() {
            return ("CREATE TABLE " + TABLE + "( "
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TRACK_ID + " INTEGER UNIQUE,"
                    + TRACK_STATE + " INTEGER"
                    + " );")
        }

    /**
     * Adds start_date declared LONG, which SQLite gives NUMERIC affinity, so integer times are
     * stored as integers.
     */
    val createTableQueryV5: String
        get() {
            return ("CREATE TABLE " + TABLE + "( "
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TRACK_ID + " INTEGER UNIQUE, "
                    + TRACK_STATE + " INTEGER, "
                    + START_DATE + " LONG"
                    + " );")
        }

    val createTableQueryV7: String
        get() {
            return ("CREATE TABLE " + TABLE + "( "
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TRACK_ID + " INTEGER UNIQUE, "
                    + TRACK_STATE + " INTEGER, "
                    + START_DATE + " LONG,"
                    + STOP_REASON + " TEXT"
                    + " );")
        }
    val createTableQueryV11: String
        get() {
            return ("CREATE TABLE " + TABLE + "( "
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TRACK_ID + " INTEGER UNIQUE, "
                    + TRACK_STATE + " INTEGER, "
                    + START_DATE + " LONG,"
                    + STOP_REASON + " TEXT,"
                    + START_REASON + " TEXT"
                    + " );")
        }
}
