/*
 * Defines how StorIO stores a RangeAccuracyDb in RangeAccuracyTable. The update query's where
 * clause identifies an existing row by its three key columns, and the insert query only names the
 * table. One set of content values, holding keys and statistics, is written whether the row is
 * updated or inserted.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.RangeAccuracyDb

class EventRangeAccuracyStorIOSQLitePutResolver : DefaultPutResolver<RangeAccuracyDb>() {

    override fun mapToInsertQuery(`object`: RangeAccuracyDb): InsertQuery {
        return InsertQuery.builder()
                .table("RangeAccuracyTable")
                .build()
    }

    /**
     * UNIQUE_ID, type and timeStart together form the match. Two records that share UNIQUE_ID and
     * type but differ in timeStart, say 10.0 and 20.0, are kept as separate rows.
     */
    override fun mapToUpdateQuery(`object`: RangeAccuracyDb): UpdateQuery {
        return UpdateQuery.builder()
                .table("RangeAccuracyTable")
                .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                .whereArgs(`object`.uniqueId, `object`.type, `object`.timeStart)
                .build()
    }

    /**
     * Puts all eight columns, the keys included, so a new row is complete and an updated row keeps
     * its key values.
     */
    public override fun mapToContentValues(obj: RangeAccuracyDb): ContentValues {
        val contentValues = ContentValues()

        contentValues.put("UNIQUE_ID", obj.uniqueId)
        contentValues.put("type", obj.type)
        contentValues.put("timeStart", obj.timeStart)
        contentValues.put("max", obj.max)
        contentValues.put("min", obj.min)
        contentValues.put("median", obj.median)
        contentValues.put("quantile_05", obj.quantile_05)
        contentValues.put("quantile_95", obj.quantile_95)

        return contentValues
    }
}
