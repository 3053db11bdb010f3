/*
 * Tells StorIO how to store a TrackEventStopPointDb in EventsStopPointTable. The where clause from
 * mapToUpdateQuery decides whether a matching row already exists. mapToInsertQuery names the table
 * for a new row, and mapToContentValues supplies the column values written in either case.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.TrackEventStopPointDb

class EventEndPointStorIOSQLitePutResolver : DefaultPutResolver<TrackEventStopPointDb>() {

    override fun mapToInsertQuery(`object`: TrackEventStopPointDb): InsertQuery {
        return InsertQuery.builder()
                .table("EventsStopPointTable")
                .build()
    }

    /**
     * A stored row counts as the same record only when UNIQUE_ID, type and timeStart are all
     * equal. For example, uniqueId 7, type "stop" and timeStart 12.5 update that row, while the
     * same values with timeStart 13.0 lead to a new row.
     */
    override fun mapToUpdateQuery(`object`: TrackEventStopPointDb): UpdateQuery {
        return UpdateQuery.builder()
                .table("EventsStopPointTable")
                .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                .whereArgs(`object`.uniqueId, `object`.type, `object`.timeStart)
                .build()
    }

    /**
     * The three key columns are written too, so an update rewrites them with the values it was
     * matched on.
     */
    public override fun mapToContentValues(obj: TrackEventStopPointDb): ContentValues {
        val contentValues = ContentValues()

        contentValues.put("UNIQUE_ID", obj.uniqueId)
        contentValues.put("type", obj.type)
        contentValues.put("timeStart", obj.timeStart)
        contentValues.put("latitude", obj.latitude)
        contentValues.put("longitude", obj.longitude)

        return contentValues
    }
}
