/*
 * Turns a Track into a row of TrackTable for a StorIO put. The put updates the row whose id equals
 * obj.id when one exists, and otherwise inserts. The columns written are the ones
 * TrackStorIOSQLiteGetResolver reads, except the row id.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues

import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.Track

class TrackStorIOSQLitePutResolver : DefaultPutResolver<Track>() {
    override fun mapToInsertQuery(obj: Track): InsertQuery {
        return InsertQuery.builder()
            .table("TrackTable")
            .build()
    }

    override fun mapToUpdateQuery(obj: Track): UpdateQuery {
        // The match is by the row id, not by track_id, so two Track objects with the same trackId
        // but different ids are stored as separate rows.
        return UpdateQuery.builder()
            .table("TrackTable")
            .where("id=?")
            .whereArgs(obj.id)
            .build()
    }

    override fun mapToContentValues(obj: Track): ContentValues {
        // id is left out of the values, so updates never change it and inserts leave it to the
        // table.
        return ContentValues(5).apply {
            put("track_id", obj.trackId)
            put("track_state", obj.state)
            put("start_date", obj.startDate)
            put("stop_reason", obj.stopReason)
            put("start_reason", obj.startReason)
        }
    }
}
