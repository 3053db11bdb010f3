package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.RangeDirectDb

/**
 * Maps the row at the cursor's current position to a RangeDirectDb. The cursor is not advanced
 * here.
 */
class EventRangeDirectStorIOSQLiteGetResolver : DefaultGetResolver<RangeDirectDb>() {
    public override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): RangeDirectDb {
        val trackEventStopPoint = RangeDirectDb()

        // UNIQUE_ID, type and timeStart must round-trip unchanged, because the put resolver finds
        // the existing row by these three values.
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
