/*
 * Turns a LastKnownPoint into a row of LastKnownPointTable for a StorIO put. The put updates the
 * row whose id equals obj.id, or inserts a new row when none matches. mapToContentValues provides
 * the point's track, accuracy, coordinates, origin and date.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues

import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint

class LastKnownPointStorIOSQLitePutResolver : DefaultPutResolver<LastKnownPoint>() {
    override fun mapToInsertQuery(obj: LastKnownPoint): InsertQuery {
        return InsertQuery.builder()
                .table("LastKnownPointTable")
                .build()
    }

    override fun mapToUpdateQuery(obj: LastKnownPoint): UpdateQuery {
        // Rows are matched by id alone, so obj.id must be set for a put to replace an existing
        // point rather than add a new one.
        return UpdateQuery.builder()
                .table("LastKnownPointTable")
                .where("id=?")
                .whereArgs(obj.id)
                .build()
    }

    override fun mapToContentValues(obj: LastKnownPoint): ContentValues {
        // The 5 is only an initial capacity; ContentValues grows to hold the six columns put
        // below. id is not among them, so it is never overwritten.
        return ContentValues(5).apply {
            put("track_id", obj.trackId)
            put("accuracy", obj.accuracy)
            put("latitude", obj.latitude)
            put("longitude", obj.longitude)
            put("point_origin", obj.pointOrigin)
            put("point_date", obj.pointDate)
        }
    }
}
