/*
 * Rebuilds a TrackEventStopPointDb from the current cursor row, reading the same five columns that
 * EventEndPointStorIOSQLitePutResolver writes to EventsStopPointTable.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.TrackEventStopPointDb

class EventEndPointStorIOSQLiteGetResolver : DefaultGetResolver<TrackEventStopPointDb>() {
    /**
     * Each column is looked up by name, not position, so the query's column order does not matter.
     * Each name must match the stored column exactly, including the upper-case UNIQUE_ID.
     */
    public override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): TrackEventStopPointDb {
        val trackEventStopPoint = TrackEventStopPointDb()

        trackEventStopPoint.uniqueId = cursor.getLong(cursor.getColumnIndex("UNIQUE_ID"))
        trackEventStopPoint.type = cursor.getString(cursor.getColumnIndex("type"))
        trackEventStopPoint.timeStart = cursor.getDouble(cursor.getColumnIndex("timeStart"))
        trackEventStopPoint.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"))
        trackEventStopPoint.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"))

        return trackEventStopPoint
    }
}
