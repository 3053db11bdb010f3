/*
 * Maps a ShortTrackForDb to one row of StageShortTrackTable for a StorIO put, keyed by the pair of
 * track id and device id.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb

class StageShortTrackStorIOSQLitePutResolver : DefaultPutResolver<ShortTrackForDb>() {

    override fun mapToInsertQuery(obj: ShortTrackForDb): InsertQuery {
        return InsertQuery.builder()
                .table("StageShortTrackTable")
                .build()
    }

    /**
     * The where clause also serves as the row lookup. StorIO's DefaultPutResolver queries with it,
     * updates the row if one matches and inserts otherwise, so two objects with the same trackId
     * and deviceId end up in one row.
     */
    override fun mapToUpdateQuery(obj: ShortTrackForDb): UpdateQuery {
        return UpdateQuery.builder()
                .table("StageShortTrackTable")
                .where("unique_id=? AND device_id=?")
                .whereArgs(obj.trackId, obj.deviceId)
                .build()
    }

    override fun mapToContentValues(obj: ShortTrackForDb): ContentValues {
        val contentValues = ContentValues()

        contentValues.put("device_id",obj.deviceId)
        contentValues.put("unique_id",obj.trackId)
        // Only these three columns are written, so a put never touches any other column in an
        // existing row.
        contentValues.put("date_updated",obj.dateUpdated)


        return contentValues
    }
}
