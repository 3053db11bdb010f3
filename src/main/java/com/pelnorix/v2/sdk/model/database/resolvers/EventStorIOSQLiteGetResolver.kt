/*
 * Rebuilds a TrackEventDb from the cursor's current row, reading every column by name. The set of
 * columns read here mirrors what EventStorIOSQLitePutResolver writes. A column added on one side
 * therefore has to be added on the other, or it is silently dropped on a round trip.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor

import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb

class EventStorIOSQLiteGetResolver : DefaultGetResolver<TrackEventDb>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): TrackEventDb {
        return TrackEventDb().apply {
            // UUID and accidentTrigger are read as text, while UNIQUE_ID is read as a long and the
            // remaining columns as doubles.
            uuid = cursor.getString(cursor.getColumnIndex("UUID"))
            uniqueId = cursor.getLong(cursor.getColumnIndex("UNIQUE_ID"))
            type = cursor.getString(cursor.getColumnIndex("type"))
            timeStart = cursor.getDouble(cursor.getColumnIndex("timeStart"))
            duration = cursor.getDouble(cursor.getColumnIndex("duration"))
            pureDuration = cursor.getDouble(cursor.getColumnIndex("pureDuration"))
            speedStart = cursor.getDouble(cursor.getColumnIndex("speedStart"))
            speedStop = cursor.getDouble(cursor.getColumnIndex("speedStop"))
            speedMedian = cursor.getDouble(cursor.getColumnIndex("speedMedian"))
            prevEventSpeed = cursor.getDouble(cursor.getColumnIndex("prevEventSpeed"))

            // The start-of-event acceleration components are read here and the matching *End
            // components below. Each axis has its own pair of columns.
            accelerationDirect = cursor.getDouble(cursor.getColumnIndex("accelerationDirect"))
            accelerationLateral = cursor.getDouble(cursor.getColumnIndex("accelerationLateral"))
            accelerationVertical = cursor.getDouble(cursor.getColumnIndex("accelerationVertical"))

            accelerationDirectEnd = cursor.getDouble(cursor.getColumnIndex("accelerationDirectEnd"))
            accelerationLateralEnd = cursor.getDouble(cursor.getColumnIndex("accelerationLateralEnd"))
            accelerationVerticalEnd = cursor.getDouble(cursor.getColumnIndex("accelerationVerticalEnd"))

            accidentTrigger = cursor.getString(cursor.getColumnIndex("accidentTrigger"))

            // If a column named here is absent from the query's projection, getColumnIndex yields
            // -1 and the getter throws.
            reliability = cursor.getDouble(cursor.getColumnIndex("reliability"))
        }
    }
}
