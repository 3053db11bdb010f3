/*
 * Turns a RangeSpeedDb into a row of RangeSpeedTable for a StorIO put. StorIO's DefaultPutResolver
 * uses mapToUpdateQuery to look for an existing row and update it. When no row matches, it uses
 * mapToInsertQuery instead. Both paths take their column values from mapToContentValues. A row is
 * identified by UNIQUE_ID, type and timeStart together rather than by a single id column.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues

import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.RangeSpeedDb

class EventRangeSpeedStorIOSQLitePutResolver : DefaultPutResolver<RangeSpeedDb>() {
    override fun mapToInsertQuery(obj: RangeSpeedDb): InsertQuery {
        return InsertQuery.builder()
            .table("RangeSpeedTable")
            .build()
    }

    override fun mapToUpdateQuery(obj: RangeSpeedDb): UpdateQuery {
        // The three placeholders are bound in whereArgs order, so uniqueId, type and timeStart
        // must stay in the order of the where string; any key column used here must also be
        // written in mapToContentValues.
        return UpdateQuery.builder()
            .table("RangeSpeedTable")
            .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
            .whereArgs(obj.uniqueId, obj.type, obj.timeStart)
            .build()
    }

    override fun mapToContentValues(obj: RangeSpeedDb): ContentValues {
        val contentValues = ContentValues()

        // The key columns are stored alongside the statistics so that a row inserted now can later
        // be matched by the update query's where clause.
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
