/*
 * Turns a Heartbeat into a row of HeartbeatTable for a StorIO put. The put updates the row whose
 * id equals obj.id if one exists, and otherwise inserts a new row. Only the JSON payload is stored
 * as a value.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues

import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.Heartbeat

class HeartbeatStorIOSQLitePutResolver : DefaultPutResolver<Heartbeat>() {

    override fun mapToInsertQuery(obj: Heartbeat): InsertQuery {
        return InsertQuery.builder()
                .table("HeartbeatTable")
                .build()
    }

    override fun mapToUpdateQuery(obj: Heartbeat): UpdateQuery {
        // obj.id is used only to find the row; it is never written as a column value.
        return UpdateQuery.builder()
                .table("HeartbeatTable")
                .where("id=?")
                .whereArgs(obj.id)
                .build()
    }

    override fun mapToContentValues(obj: Heartbeat): ContentValues {
        // With only heartbeat_json set, an insert leaves id to the table, and an update changes
        // nothing but the JSON text.
        return ContentValues(1).apply {
            put("heartbeat_json", obj.json)
        }
    }
}
