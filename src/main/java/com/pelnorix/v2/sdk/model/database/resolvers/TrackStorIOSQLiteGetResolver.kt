/*
 * Rebuilds a Track from the cursor's current row by column name. The row id, track id, state and
 * start date are read directly. The two reason columns get a fallback string when the cursor
 * returns null for them.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor

import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.Track

class TrackStorIOSQLiteGetResolver : DefaultGetResolver<Track>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): Track {
        return Track().apply {
            id = cursor.getInt(cursor.getColumnIndex("id"))
            trackId = cursor.getInt(cursor.getColumnIndex("track_id"))
            state = cursor.getInt(cursor.getColumnIndex("track_state"))
            startDate = cursor.getLong(cursor.getColumnIndex("start_date"))
            // When getString returns null, the field gets the marker "NotDefinedByDB" instead. If
            // this Track is put back, TrackStorIOSQLitePutResolver stores that marker where NULL
            // used to be.
            stopReason = cursor.getString(cursor.getColumnIndex("stop_reason")) ?: "NotDefinedByDB"
            startReason = cursor.getString(cursor.getColumnIndex("start_reason")) ?: "NotDefinedByDB"
        }
    }
}
