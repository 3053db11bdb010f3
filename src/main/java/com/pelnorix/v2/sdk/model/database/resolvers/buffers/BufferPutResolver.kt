/*
 * Tells StorIO how to write a BufferDB into BufferTable: the put first runs the update built here
 * and, when it changes no row, falls back to a plain insert of the same column values.
 */
package com.pelnorix.v2.sdk.model.database.resolvers.buffers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.buffers.BufferDB

class BufferPutResolver: DefaultPutResolver<BufferDB>() {
    override fun mapToInsertQuery(buffer: BufferDB): InsertQuery {
        return InsertQuery.builder().table("BufferTable").build()
    }

    /**
     * UUID, not ID, is the match key, so a buffer whose UUID already exists updates that row
     * instead of adding one.
     */
    override fun mapToUpdateQuery(buffer: BufferDB): UpdateQuery {
        return UpdateQuery.builder().table("BufferTable")
                .where("UUID= ?")
                .whereArgs(buffer.uuid)
                .build()
    }

    override fun mapToContentValues(buffer: BufferDB): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("ID",buffer.id)
        contentValues.put("UUID",buffer.uuid)
        contentValues.put("TIME_START",buffer.timeStart)
        return contentValues
    }

}
