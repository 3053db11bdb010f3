/*
 * Turns a TrackEventStartPointDb into a row of EventsStartPointTable for a StorIO put. The put
 * either updates the row matched by mapToUpdateQuery or, when none matches, inserts using
 * mapToInsertQuery. Values come from mapToContentValues in both cases. The UNIQUE_ID, type and
 * timeStart triple identifies one start point per event.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues

import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.TrackEventStartPointDb

class EventStartPointStorIOSQLitePutResolver : DefaultPutResolver<TrackEventStartPointDb>() {
    override fun mapToInsertQuery(obj: TrackEventStartPointDb): InsertQuery {
        return InsertQuery.builder()
                .table("EventsStartPointTable")
                .build()
    }

    override fun mapToUpdateQuery(obj: TrackEventStartPointDb): UpdateQuery {
        // whereArgs are bound positionally, so their order must follow the three placeholders in
        // the where string.
        return UpdateQuery.builder()
                .table("EventsStartPointTable")
                .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                .whereArgs(obj.uniqueId, obj.type, obj.timeStart)
                .build()
    }

    override fun mapToContentValues(obj: TrackEventStartPointDb): ContentValues {
        val contentValues = ContentValues()

        // The key columns are written with the coordinates so that the inserted row can be matched
        // by the same triple on the next put.
        contentValues.put("UNIQUE_ID",obj.uniqueId)
        contentValues.put("type",obj.type)
        contentValues.put("timeStart",obj.timeStart)
        contentValues.put("latitude",obj.latitude)
        contentValues.put("longitude",obj.longitude)

        return contentValues
    }
}
