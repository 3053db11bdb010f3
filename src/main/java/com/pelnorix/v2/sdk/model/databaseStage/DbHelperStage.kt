/*
 * Creates and migrates the stage SQLite database through Android's SQLiteOpenHelper. onCreate runs
 * on a new file and builds the full table set for the helper's version in one pass. onUpgrade runs
 * when an existing file holds a lower version and applies, in ascending order, every step whose
 * number lies above the old version and at or below the new one. The create statements come from
 * the stage table objects; StageTrackTable and StageTrackPointTable have separate queries for
 * later versions. With the default version 4, both paths end with the same six tables.
 */
package com.pelnorix.v2.sdk.model.databaseStage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.pelnorix.v2.sdk.model.databaseStage.tables.StageShortTrackTable
import com.pelnorix.v2.sdk.model.databaseStage.tables.StageTrackAddressFinishPartsTable
import com.pelnorix.v2.sdk.model.databaseStage.tables.StageTrackAddressStartPartsTable
import com.pelnorix.v2.sdk.model.databaseStage.tables.StageTrackPointTable
import com.pelnorix.v2.sdk.model.databaseStage.tables.StageTrackTable
import com.pelnorix.v2.sdk.model.databaseStage.tables.StageTrackTagTable

/**
 * version is kept as a property so onCreate can branch on it. SQLiteOpenHelper gets the same
 * number and compares it with the file's stored version to choose between onCreate and onUpgrade.
 */
class DbHelperStage(context: Context, name: String = DB_NAME_STAGE,
                    val version: Int = DB_STAGE_VERSION) : SQLiteOpenHelper(context, name, null, version) {

    override fun onCreate(db: SQLiteDatabase) {
        // Each branch builds the whole schema of its version directly instead of replaying
        // upgrades. Version 1 has no tag table, version 3 switches points to createTableQueryV3,
        // and version 4 also switches tracks to createTableQueryV4. Any other value, such as 0 or
        // 5, throws, so raising DB_STAGE_VERSION needs a new branch here.
        when(version) {
            1 -> {
                db.execSQL(StageTrackTable.createTableQuery)
                db.execSQL(StageTrackAddressStartPartsTable.createTableQuery)
                db.execSQL(StageTrackAddressFinishPartsTable.createTableQuery)
                db.execSQL(StageTrackPointTable.createTableQuery)
                db.execSQL(StageShortTrackTable.createTableQuery)
                Log.d("CACHE", "DB Create tables v1")
            }
            2 -> {
                db.execSQL(StageTrackTable.createTableQuery)
                db.execSQL(StageTrackAddressStartPartsTable.createTableQuery)
                db.execSQL(StageTrackAddressFinishPartsTable.createTableQuery)
                db.execSQL(StageTrackPointTable.createTableQuery)
                db.execSQL(StageShortTrackTable.createTableQuery)
                db.execSQL(StageTrackTagTable.createTableQuery)
                Log.d("CACHE", "DB Create tables v2")
            }
            3 -> {
                db.execSQL(StageTrackTable.createTableQuery)
                db.execSQL(StageTrackAddressStartPartsTable.createTableQuery)
                db.execSQL(StageTrackAddressFinishPartsTable.createTableQuery)
                db.execSQL(StageTrackPointTable.createTableQueryV3)
                db.execSQL(StageShortTrackTable.createTableQuery)
                db.execSQL(StageTrackTagTable.createTableQuery)
                Log.d("CACHE", "DB Create tables v3")
            }
            4 -> {
                db.execSQL(StageTrackTable.createTableQueryV4)
                db.execSQL(StageTrackAddressStartPartsTable.createTableQuery)
                db.execSQL(StageTrackAddressFinishPartsTable.createTableQuery)
                db.execSQL(StageTrackPointTable.createTableQueryV3)
                db.execSQL(StageShortTrackTable.createTableQuery)
                db.execSQL(StageTrackTagTable.createTableQuery)
                Log.d("CACHE", "DB Create tables v4")
            }
            else -> throw IllegalStateException("Unknown database version($version)")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The steps share one transaction that is marked successful only after the last step, so
        // they commit together.
        db.beginTransaction()
        // The steps add up. For example, an upgrade from 1 to 4 skips this block, runs steps 2, 3
        // and 4, and step 4 then replaces everything the earlier steps made.
        if (oldVersion < 1 && newVersion >= 1) {
            db.execSQL(StageTrackTable.createTableQuery)
            db.execSQL(StageTrackAddressStartPartsTable.createTableQuery)
            db.execSQL(StageTrackAddressFinishPartsTable.createTableQuery)
            db.execSQL(StageTrackPointTable.createTableQuery)
            db.execSQL(StageShortTrackTable.createTableQuery)
            Log.d("CACHE", "DB Update tables")
        }

        // The tag table first appears in version 2.
        if (oldVersion < 2 && newVersion >= 2) {
            db.execSQL(StageTrackTagTable.createTableQuery)
        }

        // Adds the column in place, keeping existing point rows; those rows hold NULL in the new
        // column.
        if (oldVersion < 3 && newVersion >= 3) {
            db.execSQL("ALTER TABLE StageTrackPointTable ADD COLUMN cornering INTEGER;")
        }

        // Version 4 drops all stage tables and recreates them with the current schema
        if (oldVersion < 4 && newVersion >= 4) {
            // IF EXISTS lets each drop succeed on a file that lacks the table, and any rows stored
            // in these tables are not carried over.
            db.execSQL(deleteTableIfExistsSql("StageTrackTable"))
            db.execSQL(deleteTableIfExistsSql("StageTrackAddressStartPartsTable"))
            db.execSQL(deleteTableIfExistsSql("StageTrackAddressFinishPartsTable"))
            db.execSQL(deleteTableIfExistsSql("StageTrackPointTable"))
            db.execSQL(deleteTableIfExistsSql("StageShortTrackTable"))
            db.execSQL(deleteTableIfExistsSql("StageTrackTagTable"))

            // These six statements mirror the version 4 branch of onCreate, so upgraded and new
            // files get the same schema; the two lists must change together.
            db.execSQL(StageTrackTable.createTableQueryV4)
            db.execSQL(StageTrackAddressStartPartsTable.createTableQuery)
            db.execSQL(StageTrackAddressFinishPartsTable.createTableQuery)
            db.execSQL(StageTrackPointTable.createTableQueryV3)
            db.execSQL(StageShortTrackTable.createTableQuery)
            db.execSQL(StageTrackTagTable.createTableQuery)
            Log.d("CACHE", "DB Create tables v4 after drop")
        }
        // Marks the transaction for commit; endTransaction then commits all the steps above at
        // once.
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    private fun deleteTableIfExistsSql(tableName: String): String {
        return "DROP TABLE IF EXISTS $tableName"
    }

    companion object {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files and onCreate
         * on new ones, so both need handling for the new value.
         */
        val DB_STAGE_VERSION = 4
        /**
         * Changing the file name makes the helper open a new, empty database instead of the
         * existing one.
         */
        val DB_NAME_STAGE = "raxel_tracking_stage_db"
    }
}
