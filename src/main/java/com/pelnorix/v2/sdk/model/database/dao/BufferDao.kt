/*
 * Gives blocking StorIO access to BufferTable: insert or update, read all rows, and delete by
 * UUID. Every method locks on the BufferDao class object, so calls are serialized across all
 * BufferDao instances, not just within one.
 */
package com.pelnorix.v2.sdk.model.database.dao

import com.pushtorefresh.storio3.sqlite.operations.delete.DeleteResult
import com.pushtorefresh.storio3.sqlite.operations.put.PutResult
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.models.buffers.BufferDB

class BufferDao(private val database: Database) {

    /**
     * Inserts or updates buffer in database
     */
    fun insert(buffer: BufferDB): Pair<Boolean, Long> = synchronized(BufferDao::class.java){
        // The put inserts or updates depending on whether the row already exists.
        val putResult: PutResult = database.instance.put()
                .`object`(buffer)
                .prepare()
                .executeAsBlocking()

        // The first value is true only when a new row was created rather than an existing one
        // updated.
        return Pair(putResult.wasInserted(), putResult.insertedId())
    }


    /**
     * Selects all buffers from database
     */
    fun select(): List<BufferDB> = synchronized(BufferDao::class.java){
        // The query has no filter or ordering, so rows come back in whatever order SQLite yields.
        return database.instance.get()
                .listOfObjects(BufferDB::class.java)
                .withQuery(Query.builder()
                        .table("BufferTable")
                        .build())
                .prepare()
                .executeAsBlocking()
    }


    /**
     * Deletes buffer with provided [bufferId] from database
     */
    fun delete(bufferId: String): Int = synchronized(BufferDao::class.java) {
        // The delete matches on the UUID column. It returns 0 when no buffer has that id.
        val deleteResult: DeleteResult = database.instance.delete()
                .byQuery(DeleteQuery.builder()
                        .table("BufferTable")
                        .where("UUID = ?")
                        .whereArgs(bufferId)
                        .build())
                .prepare()
                .executeAsBlocking()

        return deleteResult.numberOfRowsDeleted()
    }
}
