/*
 * Reads one cursor row into a RangeLateralDb: UNIQUE_ID, type and timeStart as the key, plus max,
 * min, quantile_05, quantile_95 and median.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.RangeLateralDb

class EventRangeLateralStorIOSQLiteGetResolver : DefaultGetResolver<RangeLateralDb>() {
    /**
     * Lookups are by column name, so they keep working whatever order the query returns. The names
     * must match those that EventRangeLateralStorIOSQLitePutResolver writes to RangeLateralTable.
     */
    public override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): RangeLateralDb {
        val rangeLateral = RangeLateralDb()

        rangeLateral.uniqueId = cursor.getLong(cursor.getColumnIndex("UNIQUE_ID"))
        rangeLateral.type = cursor.getString(cursor.getColumnIndex("type"))
        rangeLateral.timeStart = cursor.getDouble(cursor.getColumnIndex("timeStart"))
        rangeLateral.max = cursor.getDouble(cursor.getColumnIndex("max"))
        rangeLateral.min = cursor.getDouble(cursor.getColumnIndex("min"))
        rangeLateral.quantile_05 = cursor.getDouble(cursor.getColumnIndex("quantile_05"))
        rangeLateral.quantile_95 = cursor.getDouble(cursor.getColumnIndex("quantile_95"))
        rangeLateral.median = cursor.getDouble(cursor.getColumnIndex("median"))

        return rangeLateral
    }
}
