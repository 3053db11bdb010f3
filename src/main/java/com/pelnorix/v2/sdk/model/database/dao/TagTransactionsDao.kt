/*
 * Gives blocking StorIO access to the RawTags table of TagTransactionDb rows: insert or update,
 * count, select all rows, select or delete by id, and status-only updates. Every method
 * synchronizes on a monitor owned by the instance, so calls through one DAO are serialized, but
 * separate DAO instances do not exclude each other.
 */
package com.pelnorix.v2.sdk.model.database.dao

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.delete.DeleteResult
import com.pushtorefresh.storio3.sqlite.operations.put.PutResult
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.models.raw_tags.Status
import com.pelnorix.v2.sdk.model.database.models.raw_tags.TagTransactionDb

class TagTransactionsDao(private val database: Database) {

    /**
     * This is the lock shared by all methods of this instance.
     */
    private val syncMonitor = Any()

    /**
     * Inserts or updates tag transaction in database
     */
    fun insert(transaction: TagTransactionDb): Pair<Boolean, Long> = synchronized(syncMonitor){
        val putResult: PutResult = database.instance.put()
                .`object`(transaction)
                .prepare()
                .executeAsBlocking()

        // The first value is true only when a new row was inserted rather than an existing one
        // updated.
        return Pair(putResult.wasInserted(), putResult.insertedId())
    }

    /**
     * Count all  transactions in database
     */
    fun count() : Int = synchronized(syncMonitor){
        return database.instance.get()
                .numberOfResults()
                .withQuery(Query.builder()
                        .table("RawTags")
                        .build())
                .prepare()
                .executeAsBlocking()
    }

    /**
     * Deletes tag transaction with provided [id] from database
     */
    fun delete(id: Int): Int = synchronized(syncMonitor){
        // The delete returns the number of rows removed, which is 0 if the id is absent.
        val deleteResult: DeleteResult = database.instance.delete()
                .byQuery(DeleteQuery.builder()
                        .table("RawTags")
                        .where("id = ?")
                        .whereArgs(id)
                        .build())
                .prepare().executeAsBlocking()

        return deleteResult.numberOfRowsDeleted()
    }


    /**
     * Selects tag transaction with provided [id] from database, null if absent
     */
    fun selectById(id: Int): TagTransactionDb? = synchronized(syncMonitor){
        // This returns null when no transaction has the id.
        return database.instance.get()
                .`object`(TagTransactionDb::class.java)
                .withQuery(Query.builder()
                        .table("RawTags")
                        .where("id = ?")
                        .whereArgs(id)
                        .build())
                .prepare()
                .executeAsBlocking()
    }


    /**
     * Selects all transactions from database
     */
    fun select(): List<TagTransactionDb> = synchronized(syncMonitor){
        // The orderBy("id") returns transactions in ascending id order.
        return database.instance.get()
                .listOfObjects(TagTransactionDb::class.java)
                .withQuery(Query.builder()
                        .table("RawTags")
                        .orderBy("id")
                        .build())
                .prepare()
                .executeAsBlocking()

    }


    /**
     * Updates tag status by transaction ID [id] to [status]
     */
    fun updateStatus(id: Int, status: Status): Int  = synchronized(syncMonitor){
        // Only the status column is written, as the enum name that TagTransactionsAdapter reads
        // back with Status.valueOf. Other columns are left unchanged.
        val cv = ContentValues()
        cv.put("status", status.name)
        // The low-level update returns the number of rows changed, which is 0 when no row has this
        // id.
        return database.instance.lowLevel().update(
                UpdateQuery.builder()
                        .table("RawTags")
                        .where("id = ?")
                        .whereArgs(id)
                        .build(),
                cv
        )
    }
}
