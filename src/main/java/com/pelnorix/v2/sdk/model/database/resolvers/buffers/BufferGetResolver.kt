/*
 * Maps one cursor row to a BufferDB for StorIO reads, taking UUID, TIME_START and ID by column
 * name.
 */
package com.pelnorix.v2.sdk.model.database.resolvers.buffers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.buffers.BufferDB

class BufferGetResolver : DefaultGetResolver<BufferDB>() {


    /**
     * Every column must be present in the cursor, because getColumnIndex yields -1 for a missing
     * name and the read then throws.
     */
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): BufferDB {
        val uuid = cursor.getString(cursor.getColumnIndex("UUID"))
        val timeStart = cursor.getLong(cursor.getColumnIndex("TIME_START"))
        val id = cursor.getInt(cursor.getColumnIndex("ID"))
        return BufferDB(uuid, timeStart, id)
    }
}
