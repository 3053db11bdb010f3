/*
 * Maps one row of HeartbeatTable, whose integer id is the key and whose payload is kept as a JSON
 * string in one text column.
 */
package com.pelnorix.v2.sdk.model.database.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

@StorIOSQLiteType(table = "HeartbeatTable")
data class Heartbeat(
    @field:StorIOSQLiteColumn(name = "id", key = true)
    var id: Int = 0,
    @field:StorIOSQLiteColumn(name = "heartbeat_json")
    var json: String
)
