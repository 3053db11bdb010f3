/*
 * Maps one row of StageTrackTagTable through StorIO annotations, keyed by the integer ID column
 * and tied to a track by unique_id. It holds a tag name with its sourceType and source strings.
 */
package com.pelnorix.v2.sdk.model.databaseStage.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

@StorIOSQLiteType(table = "StageTrackTagTable")
data class TrackTagForDb(
        @StorIOSQLiteColumn(name = "ID", key = true) var id: Int = 0,
        @StorIOSQLiteColumn(name = "dev_id") var deviceId: String? = null,
        @StorIOSQLiteColumn(name = "unique_id") var trackId: String? = null,
        @StorIOSQLiteColumn(name = "name") var tag: String? = null,
        @StorIOSQLiteColumn(name = "sourceType") var type: String? = null,
        @StorIOSQLiteColumn(name = "source") var source: String? = null) {

    // Uses the column names for tag and type
    override fun toString(): String {
        // A null prints as null, so a default instance starts TrackTagForDb(id=0, deviceId=null.
        return "TrackTagForDb(id=$id, deviceId=$deviceId, trackId=$trackId, name=$tag, sourceType=$type, source=$source)"
    }
}
