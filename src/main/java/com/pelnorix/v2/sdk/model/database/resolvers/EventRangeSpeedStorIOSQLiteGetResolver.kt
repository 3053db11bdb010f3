package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.RangeSpeedDb

/**
 * Maps one RangeSpeedDb from the cursor's current row. The cursor is not moved here.
 */
class EventRangeSpeedStorIOSQLiteGetResolver : DefaultGetResolver<RangeSpeedDb>() {
    public override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): RangeSpeedDb {
        val trackEventStopPoint = RangeSpeedDb()

        // Lookups are by column name, so order is free. UNIQUE_ID, type and timeStart must
        // round-trip exactly, because they identify the row for later puts.
        trackEventStopPoint.uniqueId = cursor.getLong(cursor.getColumnIndex("UNIQUE_ID"))
        trackEventStopPoint.type = cursor.getString(cursor.getColumnIndex("type"))
        trackEventStopPoint.timeStart = cursor.getDouble(cursor.getColumnIndex("timeStart"))
        trackEventStopPoint.max = cursor.getDouble(cursor.getColumnIndex("max"))
        trackEventStopPoint.min = cursor.getDouble(cursor.getColumnIndex("min"))
        trackEventStopPoint.quantile_05 = cursor.getDouble(cursor.getColumnIndex("quantile_05"))
        trackEventStopPoint.quantile_95 = cursor.getDouble(cursor.getColumnIndex("quantile_95"))
        trackEventStopPoint.median = cursor.getDouble(cursor.getColumnIndex("median"))

        return trackEventStopPoint
    }
}
