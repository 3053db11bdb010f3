package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.Heartbeat

/**
 * Reads HeartbeatTable rows into Heartbeat, the columns HeartbeatStorIOSQLitePutResolver writes.
 */
class HeartbeatStorIOSQLiteGetResolver : DefaultGetResolver<Heartbeat>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor) = Heartbeat(
        id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
        json = cursor.getString(cursor.getColumnIndexOrThrow("heartbeat_json")) ?: ""
    )
}
