/*
 * Stores a TrackTagForDb as a row of StageTrackTagTable, updating the row whose ID equals obj.id
 * when one exists and inserting a new row otherwise.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackTagForDb

class StageTrackTagsStorIOSQLitePutResolver : DefaultPutResolver<TrackTagForDb>() {


    override fun mapToInsertQuery(obj: TrackTagForDb): com.pushtorefresh.storio3.sqlite.queries.InsertQuery {
        return InsertQuery.builder()
                .table("StageTrackTagTable")
                .build()
    }

    /**
     * The match is on ID alone, so two tags with equal track, device and name but different ids
     * are kept as separate rows.
     */
    override fun mapToUpdateQuery(obj: TrackTagForDb): UpdateQuery {
        return UpdateQuery.builder()
                .table("StageTrackTagTable")
                .where("ID=? ")
                .whereArgs(obj.id)
                .build()
    }

    /**
     * Field and column names differ: tag goes to name and type goes to sourceType. ID is not
     * written, so it keeps whatever value the table assigns or already holds.
     */
    override fun mapToContentValues(obj: TrackTagForDb): ContentValues {
        val contentValues = ContentValues()

        contentValues.put("dev_id", obj.deviceId)
        contentValues.put("unique_id", obj.trackId)
        contentValues.put("name", obj.tag)
        contentValues.put("sourceType", obj.type)
        contentValues.put("source", obj.source)

        return contentValues
    }
}
