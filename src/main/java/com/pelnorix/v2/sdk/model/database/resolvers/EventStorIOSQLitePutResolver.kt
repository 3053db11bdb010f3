/*
 * Turns a TrackEventDb into a row of EventsTable for a StorIO put. The put looks for an existing
 * row through mapToUpdateQuery, updates it if found, and otherwise inserts via mapToInsertQuery.
 * mapToContentValues supplies the values either way. Rows are matched on UNIQUE_ID, type and
 * timeStart. The UUID column is stored, but it plays no part in that match.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues

import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb

class EventStorIOSQLitePutResolver : DefaultPutResolver<TrackEventDb>() {

    override fun mapToInsertQuery(obj: TrackEventDb): InsertQuery {
        return InsertQuery.builder()
                .table("EventsTable")
                .build()
    }

    override fun mapToUpdateQuery(obj: TrackEventDb): UpdateQuery {
        // Two events sharing UNIQUE_ID, type and timeStart count as the same row, so a second put
        // overwrites the first even if their UUIDs differ.
        return UpdateQuery.builder()
                .table("EventsTable")
                .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                .whereArgs(obj.uniqueId, obj.type, obj.timeStart)
                .build()
    }

    override fun mapToContentValues(obj: TrackEventDb): ContentValues {
        val contentValues = ContentValues()

        // UUID is written on every put, so an update replaces the stored UUID with the one on obj.
        contentValues.put("UUID",obj.uuid)
        contentValues.put("UNIQUE_ID",obj.uniqueId)
        contentValues.put("type",obj.type)
        contentValues.put("timeStart",obj.timeStart)
        contentValues.put("duration",obj.duration)
        contentValues.put("pureDuration",obj.pureDuration)
        contentValues.put("speedStart",obj.speedStart)
        contentValues.put("speedStop",obj.speedStop)
        contentValues.put("speedMedian",obj.speedMedian)
        contentValues.put("prevEventSpeed",obj.prevEventSpeed)
        // Start and end acceleration components go to separate columns per axis, matching the
        // names EventStorIOSQLiteGetResolver reads back.
        contentValues.put("accelerationDirect",obj.accelerationDirect)
        contentValues.put("accelerationLateral",obj.accelerationLateral)
        contentValues.put("accelerationVertical",obj.accelerationVertical)

        contentValues.put("accelerationDirectEnd",obj.accelerationDirectEnd)
        contentValues.put("accelerationLateralEnd",obj.accelerationLateralEnd)
        contentValues.put("accelerationVerticalEnd",obj.accelerationVerticalEnd)

        contentValues.put("accidentTrigger",obj.accidentTrigger)

        // Every column written here has a counterpart read in EventStorIOSQLiteGetResolver, which
        // keeps a put-then-get round trip complete.
        contentValues.put("reliability",obj.reliability )

        return contentValues
    }
}
