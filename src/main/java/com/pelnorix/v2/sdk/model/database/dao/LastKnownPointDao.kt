/*
 * Stores and reads LastKnownPoint rows in LastKnownPointTable, as a batch put or a lookup by
 * track_id. It converts between the arrays callers use and the collections StorIO works with, and
 * it takes no lock.
 */
package com.pelnorix.v2.sdk.model.database.dao

import com.pushtorefresh.storio3.sqlite.operations.put.PutResults
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint

class LastKnownPointDao(private val database: Database) {


    /**
     * Inserts or updates several points in LastKnownPointTable
     */
    fun createPoints(points: Array<LastKnownPoint>): Int {
        // objects() takes a collection, so the array is copied into a list and all points go in
        // one put.
        val putResults: PutResults<LastKnownPoint> = database.instance.put()
                .objects(points.toMutableList())
                .prepare()
                .executeAsBlocking()

        // Only newly inserted rows are counted. Points that updated existing rows are left out, so
        // the result can be less than points.size.
        return putResults.numberOfInserts()
    }


    /**
     * Select collection of points from LastKnownPointTable filtered by track_id
     */
    fun selectForTrackId(trackId: Int): Array<LastKnownPoint> {
        // A track with no stored points gives an empty array.
        val points: Collection<LastKnownPoint> = database.instance.get()
                .listOfObjects(LastKnownPoint::class.java)
                .withQuery(Query.builder()
                        .table("LastKnownPointTable")
                        .where("track_id = ?")
                        .whereArgs(trackId)
                        .build())
                .prepare()
                .executeAsBlocking()

        return points.toTypedArray()
    }
}
