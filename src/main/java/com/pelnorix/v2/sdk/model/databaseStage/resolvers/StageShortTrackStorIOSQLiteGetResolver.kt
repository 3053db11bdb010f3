/*
 * Reads StageShortTrackTable rows back into ShortTrackForDb: the device id, track token and update
 * date of a cached track.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb

/** Reads the columns StageShortTrackStorIOSQLitePutResolver writes. */
class StageShortTrackStorIOSQLiteGetResolver : DefaultGetResolver<ShortTrackForDb>() {
    /**
     * All three columns are read with getString, so a NULL date_updated comes back as null.
     */
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor) = ShortTrackForDb(
        deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id")),
        trackId = cursor.getString(cursor.getColumnIndexOrThrow("unique_id")),
        dateUpdated = cursor.getString(cursor.getColumnIndexOrThrow("date_updated"))
    )
}
