/*
 * Reads StageTrackTagTable rows into TrackTagForDb objects, one for each stored tag of a cached
 * track.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackTagForDb

/** Reads the columns StageTrackTagsStorIOSQLitePutResolver writes, plus ID. */
class StageTrackTagsStorIOSQLiteGetResolver : DefaultGetResolver<TrackTagForDb>() {
    /**
     * Several column and field names differ: dev_id fills deviceId, name fills tag, and sourceType
     * fills type. Renaming a column therefore has to be done here as well as in the table.
     */
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor) = TrackTagForDb(
        id = cursor.getInt(cursor.getColumnIndexOrThrow("ID")),
        deviceId = cursor.getString(cursor.getColumnIndexOrThrow("dev_id")),
        trackId = cursor.getString(cursor.getColumnIndexOrThrow("unique_id")),
        tag = cursor.getString(cursor.getColumnIndexOrThrow("name")),
        type = cursor.getString(cursor.getColumnIndexOrThrow("sourceType")),
        source = cursor.getString(cursor.getColumnIndexOrThrow("source"))
    )
}
