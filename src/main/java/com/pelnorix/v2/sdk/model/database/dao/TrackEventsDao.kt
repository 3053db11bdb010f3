/*
 * Stores, reads and clears the event data of recorded tracks across eight tables: events, event
 * start points, event stop points, and direct, lateral, vertical, accuracy and speed ranges. Each
 * create method turns the array into a list, hands it to a blocking StorIO put and returns only
 * the insert count. Each select filters one table and returns a typed array, and each delete
 * removes one table's rows for a track and returns how many went. All calls block the calling
 * thread until SQLite finishes. The seven child selects match on type and timeStart as well as
 * UNIQUE_ID, while the event select and every delete match on UNIQUE_ID alone, so one delete drops
 * a track's rows of every type and start time in that table.
 */
package com.pelnorix.v2.sdk.model.database.dao

import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.models.RangeAccuracyDb
import com.pelnorix.v2.sdk.model.database.models.RangeDirectDb
import com.pelnorix.v2.sdk.model.database.models.RangeLateralDb
import com.pelnorix.v2.sdk.model.database.models.RangeSpeedDb
import com.pelnorix.v2.sdk.model.database.models.RangeVerticalDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStartPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStopPointDb
import com.pelnorix.v2.sdk.model.database.resolvers.deleteBy

/**
 * Keeps no state besides the Database, and every call fetches the StorIO instance again through
 * getInstance(), so methods can be called in any order.
 */
internal class TrackEventsDao(private val database: Database) {

    /**
     * Put goes through whatever put resolver is registered for TrackEventDb, and numberOfInserts
     * counts only objects reported as inserted, so the result can be lower than events.size: if
     * the resolver updates 2 of 5 objects, this returns 3.
     */
    fun createEvents(events: Array<TrackEventDb>): Int {
        // toMutableList copies the array into a new list because objects() takes a collection, so
        // the caller's array itself is never handed to StorIO.
        val result = database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()

        return result.numberOfInserts()
    }

    /**
     * Same put-and-count path as createEvents, for start points; the rows it writes are read back
     * by selectStartPointsForTrackId and cleared by deleteEventsStartPoints.
     */
    fun createStartPoints(events: Array<TrackEventStartPointDb>): Int {
        val result = database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()

        return result.numberOfInserts()
    }

    /**
     * Writes TrackEventStopPointDb objects, the same type that selectEndPointsForTrackId reads
     * from EventsStopPointTable and deleteEventsEndPoints clears.
     */
    fun createEndPoints(events: Array<TrackEventStopPointDb>): Int {
        val result = database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()

        return result.numberOfInserts()
    }

    /**
     * Inserts direct ranges; the count excludes any objects the resolver updated rather than
     * inserted.
     */
    fun createRangeDirects(events: Array<RangeDirectDb>): Int {
        val result = database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()

        return result.numberOfInserts()
    }

    /**
     * Inserts lateral ranges with the same put-and-count path; they are read from
     * RangeLateralTable.
     */
    fun createRangeLaterals(events: Array<RangeLateralDb>): Int {
        val result = database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()

        return result.numberOfInserts()
    }

    /**
     * Inserts vertical ranges; the returned number is inserts only, not total objects written.
     */
    fun createRangeVerticals(events: Array<RangeVerticalDb>): Int {
        val result = database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()

        return result.numberOfInserts()
    }

    /**
     * Inserts accuracy ranges, later filtered by type and timeStart in
     * selectRangeAccuracyForTrackId.
     */
    fun createRangeAccuracy(events: Array<RangeAccuracyDb>): Int {
        val result = database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()

        return result.numberOfInserts()
    }

    /**
     * Inserts speed ranges; deleteRangeSpeed is the matching way to clear them for a track.
     */
    fun createRangeSpeed(events: Array<RangeSpeedDb>): Int {
        val result = database
            .getInstance()
            .put()
            .objects(events.toMutableList())
            .prepare()
            .executeAsBlocking()

        return result.numberOfInserts()
    }


    /**
     * Matches on UNIQUE_ID only, so it returns every event of the track whatever its type or
     * start; an unknown trackId gives an empty array, not null. It takes an Int, while the deletes
     * take a Long for the same column.
     */
    fun selectEventsForTrackId(trackId: Int): Array<TrackEventDb> {
        return database
            .getInstance()
            .get()
            .listOfObjects(TrackEventDb::class.java)
            .withQuery(
                Query.builder()
                    .table("EventsTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * All three conditions must hold, and timeStart is compared for equality with no tolerance, so
     * the Double passed in has to equal the stored value exactly: rows stored with timeStart 12.5
     * and type A come back for (trackId, A, 12.5) but not for 12.49.
     */
    fun selectStartPointsForTrackId(trackId: Int, type: String, timeStart: Double): Array<TrackEventStartPointDb> {
        return database
            .getInstance()
            .get()
            .listOfObjects(TrackEventStartPointDb::class.java)
            .withQuery(
                Query.builder()
                    .table("EventsStartPointTable")
                    .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                    .whereArgs(trackId, type, timeStart)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Same three-way match as the start-point select, against EventsStopPointTable; no match
     * yields an empty array.
     */
    fun selectEndPointsForTrackId(trackId: Int, type: String, timeStart: Double): Array<TrackEventStopPointDb> {
        return database
            .getInstance()
            .get()
            .listOfObjects(TrackEventStopPointDb::class.java)
            .withQuery(
                Query.builder()
                    .table("EventsStopPointTable")
                    .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                    .whereArgs(trackId, type, timeStart)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Returns the direct ranges of one event, identified by track, type and exact timeStart.
     */
    fun selectRangeDirectForTrackId(trackId: Int, type: String, timeStart: Double): Array<RangeDirectDb> {
        return database
            .getInstance()
            .get()
            .listOfObjects(RangeDirectDb::class.java)
            .withQuery(
                Query.builder()
                    .table("RangeDirectTable")
                    .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                    .whereArgs(trackId, type, timeStart)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Lateral ranges of one event; a timeStart that differs from the stored value in any digit
     * finds nothing.
     */
    fun selectRangeLateralForTrackId(trackId: Int, type: String, timeStart: Double): Array<RangeLateralDb> {
        return database
            .getInstance()
            .get()
            .listOfObjects(RangeLateralDb::class.java)
            .withQuery(
                Query.builder()
                    .table("RangeLateralTable")
                    .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                    .whereArgs(trackId, type, timeStart)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Vertical ranges of one event, selected by the same three-part key as the other range
     * selects.
     */
    fun selectRangeVerticalForTrackId(trackId: Int, type: String, timeStart: Double): Array<RangeVerticalDb> {
        return database
            .getInstance()
            .get()
            .listOfObjects(RangeVerticalDb::class.java)
            .withQuery(
                Query.builder()
                    .table("RangeVerticalTable")
                    .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                    .whereArgs(trackId, type, timeStart)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Accuracy ranges for one event; the key is track, type and exact start time.
     */
    fun selectRangeAccuracyForTrackId(trackId: Int, type: String, timeStart: Double): Array<RangeAccuracyDb>{
        return database
            .getInstance()
            .get()
            .listOfObjects(RangeAccuracyDb::class.java)
            .withQuery(
                Query.builder()
                    .table("RangeAccuracyTable")
                    .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                    .whereArgs(trackId, type, timeStart)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Speed ranges for one event, matched on the same three columns.
     */
    fun selectRangeSpeedForTrackId(trackId: Int, type: String, timeStart: Double): Array<RangeSpeedDb> {
        return database
            .getInstance()
            .get()
            .listOfObjects(RangeSpeedDb::class.java)
            .withQuery(
                Query.builder()
                    .table("RangeSpeedTable")
                    .where("UNIQUE_ID= ?  AND type = ? AND timeStart = ?")
                    .whereArgs(trackId, type, timeStart)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }


    /**
     * Removes all event rows of the track in one statement, and numberOfRowsDeleted reports how
     * many went, with 0 when nothing matched. It leaves the point and range tables untouched, so
     * clearing a whole track needs all eight deletes.
     */
    fun deleteEvents(trackId: Long): Int {
        return database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery.builder()
                    .table("EventsTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Deletes every start point of the track regardless of type or timeStart.
     */
    fun deleteEventsStartPoints(trackId: Long): Int {
        return database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery.builder()
                    .table("EventsStartPointTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Clears the track's rows from EventsStopPointTable, the table that createEndPoints fills.
     */
    fun deleteEventsEndPoints(trackId: Long): Int {
        return database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery.builder()
                    .table("EventsStopPointTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Deletes every direct range of the track in one statement.
     */
    fun deleteRangeDirects(trackId: Long): Int {
        return database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery.builder()
                    .table("RangeDirectTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Deletes the track's lateral ranges; the count is 0 if there were none.
     */
    fun deleteRangeLaterals(trackId: Long): Int {
        return database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery.builder()
                    .table("RangeLateralTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Deletes the track's vertical ranges regardless of event type.
     */
    fun deleteRangeVerticals(trackId: Long): Int {
        return database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery.builder()
                    .table("RangeVerticalTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Deletes the track's accuracy ranges from RangeAccuracyTable.
     */
    fun deleteRangeAccuracy(trackId: Long): Int {
        return database
            .getInstance()
            .delete()
            .byQuery(
                DeleteQuery.builder()
                    .table("RangeAccuracyTable")
                    .where("UNIQUE_ID = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .numberOfRowsDeleted()
    }

    /**
     * Same delete as the others, but the query comes from the deleteBy helper, given the table,
     * the clause and trackId in that order.
     */
    fun deleteRangeSpeed(trackId: Long): Int = database.getInstance().delete()
        .byQuery(deleteBy("RangeSpeedTable", "UNIQUE_ID = ?", trackId))
        .prepare()
        .executeAsBlocking()
        .numberOfRowsDeleted()
}
