/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper, with DB_NAME and
 * DB_VERSION as the defaults. A fresh database goes through onCreate, which picks the full table
 * set for the constructor's version in one when branch. An existing older database goes through
 * onUpgrade, which replays every numbered step above its old version inside one transaction, and a
 * newer one is deleted by onDowngrade. Table definitions come from the table objects' query
 * constants, except RawTags, whose statement is written inline. Versions are paired across the two
 * methods, so a schema change needs a new onCreate branch and a new onUpgrade step together.
 */
package com.pelnorix.v2.sdk.model.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.pelnorix.v2.sdk.model.database.tables.ActivityTable
import com.pelnorix.v2.sdk.model.database.tables.BufferTable
import com.pelnorix.v2.sdk.model.database.tables.EventsStartPointTable
import com.pelnorix.v2.sdk.model.database.tables.EventsStopPointTable
import com.pelnorix.v2.sdk.model.database.tables.EventsTable
import com.pelnorix.v2.sdk.model.database.tables.HeartbeatTable
import com.pelnorix.v2.sdk.model.database.tables.LastKnownPointTable
import com.pelnorix.v2.sdk.model.database.tables.LocationTable
import com.pelnorix.v2.sdk.model.database.tables.OutputModelTable
import com.pelnorix.v2.sdk.model.database.tables.RangeAccuracyTable
import com.pelnorix.v2.sdk.model.database.tables.RangeDirectTable
import com.pelnorix.v2.sdk.model.database.tables.RangeLateralTable
import com.pelnorix.v2.sdk.model.database.tables.RangeSpeedTable
import com.pelnorix.v2.sdk.model.database.tables.RangeVerticalTable
import com.pelnorix.v2.sdk.model.database.tables.RawSampleTable
import com.pelnorix.v2.sdk.model.database.tables.SampleTable
import com.pelnorix.v2.sdk.model.database.tables.TrackTable

/**
 * version is passed to SQLiteOpenHelper and is also read by onCreate, so a helper built with an
 * older number creates that older schema instead of the latest one. Numbers outside 4 to 21 make
 * onCreate throw. The null argument is the cursor factory, which leaves the default cursors in
 * use.
 */
class DbHelper(val context: Context, val name: String = DB_NAME, val version: Int = DB_VERSION): SQLiteOpenHelper(context, name, null, version) {

    /**
     * SQLiteOpenHelper calls this once, when the database file does not exist yet. Each branch
     * lists every table of its version in full rather than building on the branch below it, so the
     * branches are independent of one another.
     */
    override fun onCreate(db: SQLiteDatabase) {
        when (version) {
            // Version 21 is the version-20 set with EventsTable at its V21 definition plus
            // RawSampleTable and BufferTable. This matches the UUID column and the two tables that
            // onUpgrade adds in step 21.
            21 -> {
                db.execSQL(SampleTable.createTableQuery_V10)
                db.execSQL(TrackTable.createTableQueryV11)
                db.execSQL(HeartbeatTable.createTableQuery)
                db.execSQL(LastKnownPointTable.createTableQuery)

                db.execSQL(EventsTable.createTableQueryV21)
                db.execSQL(EventsStartPointTable.createTableQuery)
                db.execSQL(EventsStopPointTable.createTableQuery)
                db.execSQL(RangeDirectTable.createTableQueryV17)
                db.execSQL(RangeLateralTable.createTableQueryV17)
                db.execSQL(RangeVerticalTable.createTableQueryV17)
                db.execSQL(RangeAccuracyTable.createTableQueryV17)
                db.execSQL(RangeSpeedTable.createTableQueryV17)
                // The same RawTags statement appears in the branches for 18 to 21 and in
                // onUpgrade's step 18, so a change to its columns must reach all five copies.
                db.execSQL("CREATE TABLE RawTags (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, tag TEXT, type TEXT, source TEXT, tag_type TEXT, activation_time INTEGER, deactivation_time INTEGER, status TEXT);")
                db.execSQL(RawSampleTable.createTableQueryV1)
                db.execSQL(BufferTable.createTableQueryV1)
            }
            20 -> {
                db.execSQL(SampleTable.createTableQuery_V10)
                db.execSQL(TrackTable.createTableQueryV11)
                db.execSQL(HeartbeatTable.createTableQuery)
                db.execSQL(LastKnownPointTable.createTableQuery)

                db.execSQL(EventsTable.createTableQueryV20)
                db.execSQL(EventsStartPointTable.createTableQuery)
                db.execSQL(EventsStopPointTable.createTableQuery)
                db.execSQL(RangeDirectTable.createTableQueryV17)
                db.execSQL(RangeLateralTable.createTableQueryV17)
                db.execSQL(RangeVerticalTable.createTableQueryV17)
                db.execSQL(RangeAccuracyTable.createTableQueryV17)
                db.execSQL(RangeSpeedTable.createTableQueryV17)
                db.execSQL("CREATE TABLE RawTags (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, tag TEXT, type TEXT, source TEXT, tag_type TEXT, activation_time INTEGER, deactivation_time INTEGER, status TEXT);")
            }
            // The branch for 19 is identical to the one for 18, because step 19 in onUpgrade only
            // adds SampleTable's quantile column, and the note there says sample tables built here
            // from version 10 already have it.
            19 -> {
                db.execSQL(SampleTable.createTableQuery_V10)
                db.execSQL(TrackTable.createTableQueryV11)
                db.execSQL(HeartbeatTable.createTableQuery)
                db.execSQL(LastKnownPointTable.createTableQuery)

                db.execSQL(EventsTable.createTableQueryV17)
                db.execSQL(EventsStartPointTable.createTableQuery)
                db.execSQL(EventsStopPointTable.createTableQuery)
                db.execSQL(RangeDirectTable.createTableQueryV17)
                db.execSQL(RangeLateralTable.createTableQueryV17)
                db.execSQL(RangeVerticalTable.createTableQueryV17)
                db.execSQL(RangeAccuracyTable.createTableQueryV17)
                db.execSQL(RangeSpeedTable.createTableQueryV17)
                db.execSQL("CREATE TABLE RawTags (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, tag TEXT, type TEXT, source TEXT, tag_type TEXT, activation_time INTEGER, deactivation_time INTEGER, status TEXT);")
            }
            18 -> {
                db.execSQL(SampleTable.createTableQuery_V10)
                db.execSQL(TrackTable.createTableQueryV11)
                db.execSQL(HeartbeatTable.createTableQuery)
                db.execSQL(LastKnownPointTable.createTableQuery)

                db.execSQL(EventsTable.createTableQueryV17)
                db.execSQL(EventsStartPointTable.createTableQuery)
                db.execSQL(EventsStopPointTable.createTableQuery)
                db.execSQL(RangeDirectTable.createTableQueryV17)
                db.execSQL(RangeLateralTable.createTableQueryV17)
                db.execSQL(RangeVerticalTable.createTableQueryV17)
                db.execSQL(RangeAccuracyTable.createTableQueryV17)
                db.execSQL(RangeSpeedTable.createTableQueryV17)
                db.execSQL("CREATE TABLE RawTags (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, tag TEXT, type TEXT, source TEXT, tag_type TEXT, activation_time INTEGER, deactivation_time INTEGER, status TEXT);")
            }
            // From 17 on, all five range tables use their V17 definitions. Versions 15 and 16 use
            // the older definitions, which onUpgrade's step 17 widens with quantile_95, median and
            // quantile_05.
            17 -> {
                db.execSQL(SampleTable.createTableQuery_V10)
                db.execSQL(TrackTable.createTableQueryV11)
                db.execSQL(HeartbeatTable.createTableQuery)
                db.execSQL(LastKnownPointTable.createTableQuery)

                db.execSQL(EventsTable.createTableQueryV17)
                db.execSQL(EventsStartPointTable.createTableQuery)
                db.execSQL(EventsStopPointTable.createTableQuery)
                db.execSQL(RangeDirectTable.createTableQueryV17)
                db.execSQL(RangeLateralTable.createTableQueryV17)
                db.execSQL(RangeVerticalTable.createTableQueryV17)
                db.execSQL(RangeAccuracyTable.createTableQueryV17)
                db.execSQL(RangeSpeedTable.createTableQueryV17)
            }
            // Version 16 adds RangeAccuracyTable to the three range tables of version 15, and
            // version 14 has none of them.
            16 -> {
                db.execSQL(SampleTable.createTableQuery_V10)
                db.execSQL(TrackTable.createTableQueryV11)
                db.execSQL(HeartbeatTable.createTableQuery)
                db.execSQL(LastKnownPointTable.createTableQuery)

                db.execSQL(EventsTable.createTableQueryV14)
                db.execSQL(EventsStartPointTable.createTableQuery)
                db.execSQL(EventsStopPointTable.createTableQuery)
                db.execSQL(RangeDirectTable.createTableQuery)
                db.execSQL(RangeLateralTable.createTableQuery)
                db.execSQL(RangeVerticalTable.createTableQuery)
                db.execSQL(RangeAccuracyTable.createTableQuery)
            }
            15 -> {
                db.execSQL(SampleTable.createTableQuery_V10)
                db.execSQL(TrackTable.createTableQueryV11)
                db.execSQL(HeartbeatTable.createTableQuery)
                db.execSQL(LastKnownPointTable.createTableQuery)

                db.execSQL(EventsTable.createTableQueryV14)
                db.execSQL(EventsStartPointTable.createTableQuery)
                db.execSQL(EventsStopPointTable.createTableQuery)
                db.execSQL(RangeDirectTable.createTableQuery)
                db.execSQL(RangeLateralTable.createTableQuery)
                db.execSQL(RangeVerticalTable.createTableQuery)
            }
            14 -> {
                db.execSQL(SampleTable.createTableQuery_V10)
                db.execSQL(TrackTable.createTableQueryV11)
                db.execSQL(HeartbeatTable.createTableQuery)
                db.execSQL(LastKnownPointTable.createTableQuery)

                db.execSQL(EventsTable.createTableQueryV14)
                db.execSQL(EventsStartPointTable.createTableQuery)
                db.execSQL(EventsStopPointTable.createTableQuery)
            }
            // Versions 12, 13 and 14 differ only in the EventsTable definition, matching the
            // versions at which onUpgrade adds speedStop and pureDuration.
            13 -> {
                db.execSQL(SampleTable.createTableQuery_V10)
                db.execSQL(TrackTable.createTableQueryV11)
                db.execSQL(HeartbeatTable.createTableQuery)
                db.execSQL(LastKnownPointTable.createTableQuery)

                db.execSQL(EventsTable.createTableQueryV13)
                db.execSQL(EventsStartPointTable.createTableQuery)
                db.execSQL(EventsStopPointTable.createTableQuery)
            }
            12 -> {
                db.execSQL(SampleTable.createTableQuery_V10)
                db.execSQL(TrackTable.createTableQueryV11)
                db.execSQL(HeartbeatTable.createTableQuery)
                db.execSQL(LastKnownPointTable.createTableQuery)

                db.execSQL(EventsTable.createTableQuery)
                db.execSQL(EventsStartPointTable.createTableQuery)
                db.execSQL(EventsStopPointTable.createTableQuery)
            }
            // Version 11 differs from 10 only by TrackTable's V11 definition, the version at which
            // onUpgrade adds start_reason.
            11 -> {
                db.execSQL(SampleTable.createTableQuery_V10)
                db.execSQL(TrackTable.createTableQueryV11)
                db.execSQL(HeartbeatTable.createTableQuery)
                db.execSQL(LastKnownPointTable.createTableQuery)
            }
            10 -> {
                db.execSQL(SampleTable.createTableQuery_V10)
                db.execSQL(TrackTable.createTableQueryV7)
                db.execSQL(HeartbeatTable.createTableQuery)
                db.execSQL(LastKnownPointTable.createTableQuery)
            }
            9 -> {
                db.execSQL(SampleTable.createTableQuery_V9)
                db.execSQL(TrackTable.createTableQueryV7)
                db.execSQL(HeartbeatTable.createTableQuery)
                db.execSQL(LastKnownPointTable.createTableQuery)
            }
            // Version 8 is version 7 plus LastKnownPointTable, and versions 9 and 10 then change
            // only the SampleTable definition.
            8 -> {
                db.execSQL(SampleTable.createTableQuery_V7)
                db.execSQL(TrackTable.createTableQueryV7)
                db.execSQL(HeartbeatTable.createTableQuery)
                db.execSQL(LastKnownPointTable.createTableQuery)
            }
            7 -> {
                db.execSQL(SampleTable.createTableQuery_V7)
                db.execSQL(TrackTable.createTableQueryV7)
                db.execSQL(HeartbeatTable.createTableQuery)
            }
            6 -> {
                db.execSQL(SampleTable.createTableQuery)
                db.execSQL(TrackTable.createTableQueryV5)
                db.execSQL(HeartbeatTable.createTableQuery)
            }
            5 -> {
                db.execSQL(SampleTable.createTableQuery)
                db.execSQL(TrackTable.createTableQueryV5)
            }
            // This is the lowest version onCreate accepts, and it has no HeartbeatTable, which
            // first appears at 6.
            4 -> {
                db.execSQL(SampleTable.createTableQuery)
                db.execSQL(TrackTable.createTableQuery)
            }
            else -> throw IllegalStateException("Unknown database version($version)")
        }
    }

    /**
     * SQLiteOpenHelper calls this when the stored version is above the helper's version, for
     * example a database at 21 opened by a helper built with 20. Instead of migrating back, it
     * removes the whole file named name through the Context, with every table and row, and the db
     * argument is not used.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        context.deleteDatabase(name)
    }

    /**
     * Runs each numbered step k for which oldVersion < k <= newVersion holds, in ascending order,
     * so later steps can alter tables that earlier steps created. Example: an upgrade from 16 to
     * 21 runs steps 17 through 21, with step 19 checked against the existing columns, while 20 to
     * 21 runs only step 21.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        with(db) {
            // All steps share this one explicit transaction and are committed together at the end.
            beginTransaction()

            // Databases older than 4 get TrackTable at its first definition, which steps 5, 7 and
            // 11 then extend, and they lose the three legacy tables. IF EXISTS keeps the drops
            // from failing where a table is already absent.
            if (oldVersion < 4 && newVersion >= 4) {
                db.execSQL(TrackTable.createTableQuery)
                db.execSQL(deleteTableIfExistsSql(ActivityTable.TABLE))
                db.execSQL(deleteTableIfExistsSql(OutputModelTable.TABLE))
                db.execSQL(deleteTableIfExistsSql(LocationTable.TABLE))
            }
            if(oldVersion < 5 && newVersion >= 5){
                db.execSQL("ALTER TABLE TrackTable ADD COLUMN start_date LONG;")
            }
            if(oldVersion < 6 && newVersion >= 6) {
                db.execSQL(HeartbeatTable.createTableQuery)
            }
            if(oldVersion < 7 && newVersion >= 7) {
                db.execSQL("ALTER TABLE SampleTable ADD COLUMN accuracy REAL;")
                db.execSQL("ALTER TABLE TrackTable ADD COLUMN stop_reason TEXT;")
            }
            if(oldVersion < 8 && newVersion >= 8) {
                db.execSQL(LastKnownPointTable.createTableQuery)
            }
            if(oldVersion < 9 && newVersion >= 9) {
                db.execSQL("ALTER TABLE SampleTable ADD COLUMN screen_on INTEGER;")
                db.execSQL("ALTER TABLE SampleTable ADD COLUMN screen_blocked INTEGER;")
            }
            if(oldVersion < 10 && newVersion >= 10) {
                db.execSQL("ALTER TABLE SampleTable ADD COLUMN vehicle_indicators TEXT;")
            }
            if (oldVersion < 11 && newVersion >= 11) {
                db.execSQL("ALTER TABLE TrackTable ADD COLUMN start_reason TEXT;")
            }
            // EventsTable and its start and stop point tables are created here at their first
            // definitions. Steps 13, 14, 17, 20 and 21 add EventsTable's later columns, so those
            // blocks must stay after this one.
            if (oldVersion < 12 && newVersion >= 12) {
                db.execSQL(EventsTable.createTableQuery)
                db.execSQL(EventsStartPointTable.createTableQuery)
                db.execSQL(EventsStopPointTable.createTableQuery)
            }
            if (oldVersion < 13 && newVersion >= 13) {
                db.execSQL("ALTER TABLE EventsTable ADD COLUMN speedStop REAL;")
            }
            if (oldVersion < 14 && newVersion >= 14) {
                db.execSQL("ALTER TABLE EventsTable ADD COLUMN pureDuration REAL;")
            }
            // RangeDirect, RangeLateral and RangeVertical are created at their original
            // definitions. RangeAccuracy follows at 16, and all four get quantile columns at 17.
            if (oldVersion < 15 && newVersion >= 15) {
                db.execSQL(RangeDirectTable.createTableQuery)
                db.execSQL(RangeLateralTable.createTableQuery)
                db.execSQL(RangeVerticalTable.createTableQuery)
            }
            if (oldVersion < 16 && newVersion >= 16) {
                db.execSQL(RangeAccuracyTable.createTableQuery)
            }
            // RangeSpeedTable is created directly at its V17 definition, as in onCreate, so it
            // needs no ALTERs. The other tables gain their columns in place, which keeps existing
            // rows and leaves the new columns null in them.
            if (oldVersion < 17 && newVersion >= 17) {
                db.execSQL(RangeSpeedTable.createTableQueryV17)
                db.execSQL("ALTER TABLE RangeDirectTable ADD COLUMN quantile_95 REAL;")
                db.execSQL("ALTER TABLE RangeDirectTable ADD COLUMN median REAL;")
                db.execSQL("ALTER TABLE RangeDirectTable ADD COLUMN quantile_05 REAL;")
                db.execSQL("ALTER TABLE RangeLateralTable ADD COLUMN quantile_95 REAL;")
                db.execSQL("ALTER TABLE RangeLateralTable ADD COLUMN median REAL;")
                db.execSQL("ALTER TABLE RangeLateralTable ADD COLUMN quantile_05 REAL;")
                db.execSQL("ALTER TABLE RangeVerticalTable ADD COLUMN quantile_95 REAL;")
                db.execSQL("ALTER TABLE RangeVerticalTable ADD COLUMN median REAL;")
                db.execSQL("ALTER TABLE RangeVerticalTable ADD COLUMN quantile_05 REAL;")
                db.execSQL("ALTER TABLE RangeAccuracyTable ADD COLUMN quantile_95 REAL;")
                db.execSQL("ALTER TABLE RangeAccuracyTable ADD COLUMN median REAL;")
                db.execSQL("ALTER TABLE RangeAccuracyTable ADD COLUMN quantile_05 REAL;")
                db.execSQL("ALTER TABLE EventsTable ADD COLUMN prevEventSpeed REAL;")
                db.execSQL("ALTER TABLE EventsTable ADD COLUMN accelerationDirectEnd REAL;")
                db.execSQL("ALTER TABLE EventsTable ADD COLUMN accelerationLateralEnd REAL;")
                db.execSQL("ALTER TABLE EventsTable ADD COLUMN accelerationVerticalEnd REAL;")
            }
            if (oldVersion < 18 && newVersion >= 18) {
                db.execSQL("CREATE TABLE RawTags (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, tag TEXT, type TEXT, source TEXT, tag_type TEXT, activation_time INTEGER, deactivation_time INTEGER, status TEXT);")
            }
            // Sample tables that onCreate built at versions 10 to 18 already have quantile.
            if (oldVersion < 19 && newVersion >= 19 &&
                db.rawQuery("SELECT * FROM SampleTable LIMIT 0", null).use { it.getColumnIndex(SampleTable.QUANTILE) < 0 }) {
                db.execSQL("ALTER TABLE SampleTable ADD COLUMN quantile TEXT;")
            }
            if (oldVersion < 20 && newVersion >= 20) {
                db.execSQL("ALTER TABLE EventsTable ADD COLUMN accidentTrigger TEXT;")
                db.execSQL("ALTER TABLE EventsTable ADD COLUMN reliability REAL;")
            }
            // Step 21 pairs with onCreate's first branch: EventsTable gains UUID, and the raw
            // sample and buffer tables are created at their V1 definitions.
            if (oldVersion < 21 && newVersion >= 21) {
                db.execSQL("ALTER TABLE EventsTable ADD COLUMN UUID TEXT;")
                db.execSQL(RawSampleTable.createTableQueryV1)
                db.execSQL(BufferTable.createTableQueryV1)
            }

            // Marking success before endTransaction is what commits the steps, and endTransaction
            // without it would roll every step back.
            setTransactionSuccessful()
            endTransaction()
        }
    }

    /**
     * These are the defaults for the constructor. Raising DB_VERSION needs a matching onCreate
     * branch, since onCreate switches on the version, and a new onUpgrade step.
     */
    companion object {
        val DB_NAME = "raxel_traker_db"
        val DB_VERSION = 21
    }

    /**
     * Builds the drop statement used by onUpgrade's step 4, with the table name placed into the
     * SQL unquoted.
     */
    private fun deleteTableIfExistsSql(tableName: String): String {
        return "DROP TABLE IF EXISTS $tableName"
    }
}
