/*
 * Fills a new RangeSpeedDb from one cursor row, taking the key columns UNIQUE_ID, type and
 * timeStart and the values max, min, quantile_05, quantile_95 and median.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.RangeSpeedDb

class EventRangeSpeedStorIOSQLiteGetResolver : DefaultGetResolver<RangeSpeedDb>() {
    /**
     * Each column index comes from its name, so the column order in the query is irrelevant. The
     * stored table must contain every one of these eight names exactly as spelled.
     */
    public override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): RangeSpeedDb {
        val rangeSpeed = RangeSpeedDb()

        rangeSpeed.uniqueId = cursor.getLong(cursor.getColumnIndex("UNIQUE_ID"))
        rangeSpeed.type = cursor.getString(cursor.getColumnIndex("type"))
        rangeSpeed.timeStart = cursor.getDouble(cursor.getColumnIndex("timeStart"))
        rangeSpeed.max = cursor.getDouble(cursor.getColumnIndex("max"))
        rangeSpeed.min = cursor.getDouble(cursor.getColumnIndex("min"))
        rangeSpeed.quantile_05 = cursor.getDouble(cursor.getColumnIndex("quantile_05"))
        rangeSpeed.quantile_95 = cursor.getDouble(cursor.getColumnIndex("quantile_95"))
        rangeSpeed.median = cursor.getDouble(cursor.getColumnIndex("median"))

        return rangeSpeed
    }
}
