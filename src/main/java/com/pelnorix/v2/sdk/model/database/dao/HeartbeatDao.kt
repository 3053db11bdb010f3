/*
 * Gives blocking StorIO access to HeartbeatTable: insert or update, count, select all rows, and
 * select or delete by id. Unlike the buffer and tag-transaction DAOs, these methods take no lock,
 * so concurrent calls are ordered only by StorIO and SQLite.
 */
package com.pelnorix.v2.sdk.model.database.dao

import com.pushtorefresh.storio3.sqlite.operations.delete.DeleteResult
import com.pushtorefresh.storio3.sqlite.operations.put.PutResult
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.models.Heartbeat

class HeartbeatDao(private val database: Database) {

    /**
     * Inserts or updates heartbeat in database
     */
    fun insert(heartbeat: Heartbeat):  Pair<Boolean, Long>{
        val putResult: PutResult = database.instance.put()
                .`object`(heartbeat)
                .prepare()
                .executeAsBlocking()

        // The first value is true when the put created a new row and false when it updated an
        // existing one.
        return Pair(putResult.wasInserted(), putResult.insertedId())
    }

    /**
     * Count all heartbeats in database
     */
    fun count() : Int {
        // numberOfResults counts the rows matched by an unfiltered query, so the result is the
        // table's total row count.
        return database.instance.get()
                .numberOfResults()
                .withQuery(Query.builder()
                        .table("HeartbeatTable")
                        .build())
                .prepare()
                .executeAsBlocking()
    }

    /**
     * Deletes heartbeat with provided [id] from database
     */
    fun delete(id: Int): Int {
        // The return value is the number of rows removed, which is 0 when no heartbeat has this
        // id.
        val deleteResult: DeleteResult = database.instance.delete()
                .byQuery(DeleteQuery.builder()
                        .table("HeartbeatTable")
                        .where("id = ?")
                        .whereArgs(id)
                        .build())
                .prepare()
                .executeAsBlocking()

        return deleteResult.numberOfRowsDeleted()
    }

    /**
     * Selects heartbeat with provided [id] from database, null if absent
     */
    fun selectById(id: Int): Heartbeat? {
        // This returns null when no row matches the id.
        return database.instance.get()
                .`object`(Heartbeat::class.java)
                .withQuery(Query.builder()
                        .table("HeartbeatTable")
                        .where("id = ?")
                        .whereArgs(id)
                        .build())
                .prepare()
                .executeAsBlocking()
    }

    /**
     * Selects all heartbeats from database
     */
    fun select(): List<Heartbeat> {
        // There is no where clause or orderBy, so this returns every heartbeat in unspecified
        // order.
        return database.instance.get()
                .listOfObjects(Heartbeat::class.java)
                .withQuery(Query.builder()
                        .table("HeartbeatTable")
                        .build())
                .prepare()
                .executeAsBlocking()

    }
}
