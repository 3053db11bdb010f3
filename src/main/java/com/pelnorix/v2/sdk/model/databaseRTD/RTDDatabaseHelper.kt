package com.pelnorix.v2.sdk.model.databaseRTD

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The queue of real-time points waiting for upload. It has had one schema only, so there is
 * nothing to upgrade.
 */
internal class RTDDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(RTDPointTable.getCreateTableQuery())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        const val DB_NAME = "rtd_points_db"
        const val DB_VERSION = 1
    }
}
