/*
 * Stores and queries raw track samples in SampleTable through blocking StorIO calls. The unique_id
 * column ties a sample to its track, while ID names one row. Inserts return both the outcome and
 * the new row id, and deletes return row counts. The reads build a one-per-track listing, a
 * track's samples in tick order, and a start, end and count summary worked out in memory from the
 * track's samples.
 */
package com.pelnorix.v2.sdk.model.database.dao

import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.models.TrackSample

internal class TrackSamplesDao(private val database: Database) {

    /**
     * The first element tells whether a new row was created; the second is the id the insert
     * produced.
     */
    fun insertSample(sample: TrackSample): Pair<Boolean, Long> {
        val result = database.getInstance()
            .put()
            .`object`(sample)
            .prepare()
            .executeAsBlocking()

        return result.wasInserted() to result.insertedId()
    }

    /**
     * Deletes the row the registered delete resolver maps this sample to; returns 0 if nothing
     * matched.
     */
    fun deleteSample(sample: TrackSample): Int {
        val result = database.getInstance()
            .delete()
            .`object`(sample)
            .prepare()
            .executeAsBlocking()

        return result.numberOfRowsDeleted()
    }

    /**
     * Removes all samples of one track, matched on unique_id rather than the row ID.
     */
    fun deleteSamples(trackId: Long): Int {
        val result = database.getInstance()
            .delete()
            .byQuery(
                DeleteQuery.builder()
                    .table("SampleTable")
                    .where("unique_id = ?")
                    .whereArgs(trackId)
                    .build()
            )
            .prepare()
            .executeAsBlocking()

        return result.numberOfRowsDeleted()
    }

    /**
     * A DeleteQuery with no where clause clears every row of SampleTable, across all tracks.
     */
    fun deleteAll(): Int {
        val result = database.getInstance()
            .delete()
            .byQuery(
                DeleteQuery.builder()
                    .table("SampleTable")
                    .build()
            )
            .prepare()
            .executeAsBlocking()

        return result.numberOfRowsDeleted()
    }

    /**
     * Counts rows without loading them, over all tracks, because there is no filter.
     */
    fun count() : Int {
        return database.getInstance()
            .get()
            .numberOfResults()
            .withQuery(
                Query.builder()
                    .table("SampleTable")
                    .build()
            )
            .prepare()
            .executeAsBlocking()
    }

    /**
     * GROUP BY unique_id returns one sample per track, so the list acts as a track index; the
     * query does not set which sample SQLite picks for each group.
     */
    fun groupedTracks() : List<TrackSample>{
        return database.getInstance()
            .get()
            .listOfObjects(TrackSample::class.java)
            .withQuery(
                Query.builder()
                    .table("SampleTable")
                    .groupBy("unique_id")
                    .build()
            )
            .prepare()
            .executeAsBlocking()
    }

    // Select all samples for the track id, ordered by tick timestamp.
    fun selectSamplesByTrackId(id: Long): Array<TrackSample> {
        // An unknown id gives an empty array.
        return database.getInstance()
            .get()
            .listOfObjects(TrackSample::class.java)
            .withQuery(
                Query.builder()
                    .table("SampleTable")
                    .where("unique_id = ?")
                    .whereArgs(id)
                    .orderBy("tick_timestamp")
                    .build()
            )
            .prepare()
            .executeAsBlocking()
            .toTypedArray()
    }

    /**
     * Looks up a single row by ID and returns null when no row has that id.
     */
    fun selectSampleById(id: Long): TrackSample? {
        return database.getInstance()
            .get()
            .`object`(TrackSample::class.java)
            .withQuery(
                Query.builder()
                    .table("SampleTable")
                    .where("ID = ?")
                    .whereArgs(id)
                    .build()
            )
            .prepare()
            .executeAsBlocking()
    }

    // Collect start time, end time and samples count for track
    // Time values arrive in seconds and are converted to millis
    fun countWithDatesByTrackId(id: Long): Triple<Long, Long, Int> {
        // Loads every sample of the track into memory and works out the minimum, maximum and count
        // in Kotlin.
        val samples = database.getInstance()
            .get()
            .listOfObjects(TrackSample::class.java)
            .withQuery(
                Query.builder()
                    .table("SampleTable")
                    .where("unique_id = ?")
                    .whereArgs(id)
                    .build()
            )
            .prepare()
            .executeAsBlocking()

        val startSample = samples.minByOrNull { sample -> sample.timestamp }
        val endSample = samples.maxByOrNull { sample -> sample.timestamp }

        // Both ends are null only when the track has no samples, which yields (0, 0, 0); samples
        // stamped 100, 105 and 130 give (100000, 130000, 3).
        return if (startSample != null && endSample != null) {
            Triple(startSample.timestamp * 1000, endSample.timestamp * 1000, samples.size)
        } else {
            Triple(0L, 0L, 0)
        }
    }
}
