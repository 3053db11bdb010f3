/*
 * Turns one cursor row into a RangeAccuracyDb: the key columns UNIQUE_ID, type and timeStart, then
 * max, min, quantile_05, quantile_95 and median.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.RangeAccuracyDb

class EventRangeAccuracyStorIOSQLiteGetResolver : DefaultGetResolver<RangeAccuracyDb>() {
    /**
     * Columns are found by name, so the order here can differ from the put resolver's order
     * without effect. The names must stay in step with the RangeAccuracyTable columns that
     * EventRangeAccuracyStorIOSQLitePutResolver writes.
     */
    public override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): RangeAccuracyDb {
        val rangeAccuracy = RangeAccuracyDb()

        rangeAccuracy.uniqueId = cursor.getLong(cursor.getColumnIndex("UNIQUE_ID"))
        rangeAccuracy.type = cursor.getString(cursor.getColumnIndex("type"))
        rangeAccuracy.timeStart = cursor.getDouble(cursor.getColumnIndex("timeStart"))
        rangeAccuracy.max = cursor.getDouble(cursor.getColumnIndex("max"))
        rangeAccuracy.min = cursor.getDouble(cursor.getColumnIndex("min"))
        rangeAccuracy.quantile_05 = cursor.getDouble(cursor.getColumnIndex("quantile_05"))
        rangeAccuracy.quantile_95 = cursor.getDouble(cursor.getColumnIndex("quantile_95"))
        rangeAccuracy.median = cursor.getDouble(cursor.getColumnIndex("median"))

        return rangeAccuracy
    }
}
