/*
 * Stores one buffer row in BufferTable: a UUID string and a TIME_START long, keyed by ID.
 */
package com.pelnorix.v2.sdk.model.database.models.buffers

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * id is nullable and defaults to null, so a BufferDB can be built before it has a key.
 */
@StorIOSQLiteType(table = "BufferTable")
data class BufferDB(
    @StorIOSQLiteColumn(name = "UUID") val uuid: String,
    @StorIOSQLiteColumn(name = "TIME_START") val timeStart: Long,
    @StorIOSQLiteColumn(key = true, name = "ID") val id: Int? = null
)
