/*
 * Turns a RangeVerticalDb into a row of RangeVerticalTable for a StorIO put. StorIO's
 * DefaultPutResolver first tries the update query to find and overwrite a matching row, and
 * inserts when none exists. mapToContentValues supplies the columns for both paths. Rows are keyed
 * by the combination of UNIQUE_ID, type and timeStart.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues

import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.RangeVerticalDb

class EventRangeVerticalStorIOSQLitePutResolver : DefaultPutResolver<RangeVerticalDb>() {
    override fun mapToInsertQuery(obj: RangeVerticalDb): InsertQuery {
        return InsertQuery.builder()
            .table("RangeVerticalTable")
            .build()
    }

    override fun mapToUpdateQuery(obj: RangeVerticalDb): UpdateQuery {
        // Matching uses all three key columns, so two ranges with the same UNIQUE_ID and type but
        // different timeStart are kept as separate rows.
        return UpdateQuery.builder()
            .table("RangeVerticalTable")
            .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
            .whereArgs(obj.uniqueId, obj.type, obj.timeStart)
            .build()
    }

    override fun mapToContentValues(obj: RangeVerticalDb): ContentValues {
        val contentValues = ContentValues()

        // Writing the key columns here is what lets a later put with the same uniqueId, type and
        // timeStart find this row through mapToUpdateQuery.
        contentValues.put("UNIQUE_ID",obj.uniqueId)
        contentValues.put("type",obj.type)
        contentValues.put("timeStart",obj.timeStart)
        contentValues.put("max",obj.max)
        contentValues.put("min",obj.min)
        contentValues.put("median",obj.median)
        contentValues.put("quantile_05",obj.quantile_05)
        contentValues.put("quantile_95",obj.quantile_95)

        return contentValues
    }
}
