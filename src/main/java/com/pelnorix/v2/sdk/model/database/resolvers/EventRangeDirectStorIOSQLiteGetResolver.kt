/*
 * Builds a RangeDirectDb from the current cursor row, copying the key columns UNIQUE_ID, type and
 * timeStart and the statistics max, min, quantile_05, quantile_95 and median.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.RangeDirectDb

class EventRangeDirectStorIOSQLiteGetResolver : DefaultGetResolver<RangeDirectDb>() {
    /**
     * Every column is resolved by name, so this read depends only on the column names that
     * EventRangeDirectStorIOSQLitePutResolver stores in RangeDirectTable, not on their order.
     */
    public override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): RangeDirectDb {
        val rangeDirect = RangeDirectDb()

        rangeDirect.uniqueId = cursor.getLong(cursor.getColumnIndex("UNIQUE_ID"))
        rangeDirect.type = cursor.getString(cursor.getColumnIndex("type"))
        rangeDirect.timeStart = cursor.getDouble(cursor.getColumnIndex("timeStart"))
        rangeDirect.max = cursor.getDouble(cursor.getColumnIndex("max"))
        rangeDirect.min = cursor.getDouble(cursor.getColumnIndex("min"))
        rangeDirect.quantile_05 = cursor.getDouble(cursor.getColumnIndex("quantile_05"))
        rangeDirect.quantile_95 = cursor.getDouble(cursor.getColumnIndex("quantile_95"))
        rangeDirect.median = cursor.getDouble(cursor.getColumnIndex("median"))

        return rangeDirect
    }
}
