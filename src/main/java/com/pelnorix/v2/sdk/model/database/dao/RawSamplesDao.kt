package com.pelnorix.v2.sdk.model.database.dao

import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.models.buffers.RawSampleDB

/**
 * The raw samples of HF buffers, in RawSamplesTable, where BUFFER_ID is the buffer's UUID.
 */
class RawSamplesDao(private val database: Database) {

    /**
     * Puts all [samples] in one transaction; returns (number of inserts, number of updates).
     */
    fun insert(samples: List<RawSampleDB>): Pair<Int, Int> {
        val results = database.instance.put()
                .objects(samples)
                .prepare()
                .executeAsBlocking()
        return Pair(results.numberOfInserts(), results.numberOfUpdates())
    }

    /**
     * The samples of buffer [bufferId] in the order they were stored.
     */
    fun select(bufferId: String): List<RawSampleDB> {
        return database.instance.get()
                .listOfObjects(RawSampleDB::class.java)
                .withQuery(Query.builder()
                        .table("RawSamplesTable")
                        .where("BUFFER_ID = ?")
                        .whereArgs(bufferId)
                        .orderBy("ID")
                        .build())
                .prepare()
                .executeAsBlocking()
    }

    /**
     * Deletes the samples of buffer [bufferId]; returns how many there were.
     */
    fun delete(bufferId: String): Int {
        return database.instance.delete()
                .byQuery(DeleteQuery.builder()
                        .table("RawSamplesTable")
                        .where("BUFFER_ID = ?")
                        .whereArgs(bufferId)
                        .build())
                .prepare()
                .executeAsBlocking()
                .numberOfRowsDeleted()
    }
}
