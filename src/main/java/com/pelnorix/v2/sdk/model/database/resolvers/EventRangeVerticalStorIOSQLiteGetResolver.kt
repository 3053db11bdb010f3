/*
 * Rebuilds a RangeVerticalDb from the cursor's current row. Each column is found by name, so the
 * query's column order does not matter, but all eight columns written by
 * EventRangeVerticalStorIOSQLitePutResolver must be present.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor

import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.RangeVerticalDb

class EventRangeVerticalStorIOSQLiteGetResolver : DefaultGetResolver<RangeVerticalDb>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): RangeVerticalDb {
        return RangeVerticalDb().apply {
            // getColumnIndex returns -1 for a column the cursor lacks, and the getter then throws
            // instead of leaving the field unset.
            uniqueId = cursor.getLong(cursor.getColumnIndex("UNIQUE_ID"))
            type = cursor.getString(cursor.getColumnIndex("type"))
            timeStart = cursor.getDouble(cursor.getColumnIndex("timeStart"))
            max = cursor.getDouble(cursor.getColumnIndex("max"))
            min = cursor.getDouble(cursor.getColumnIndex("min"))
            quantile_05 = cursor.getDouble(cursor.getColumnIndex("quantile_05"))
            quantile_95  = cursor.getDouble(cursor.getColumnIndex("quantile_95"))
            median  = cursor.getDouble(cursor.getColumnIndex("median"))
        }
    }
}
