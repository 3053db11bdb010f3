/*
 * Deletes a BufferDB from BufferTable by matching its uuid, through the shared deleteBy helper.
 */
package com.pelnorix.v2.sdk.model.database.resolvers.buffers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pelnorix.v2.sdk.model.database.models.buffers.BufferDB
import com.pelnorix.v2.sdk.model.database.resolvers.deleteBy

/** Deletes by UUID, the key of BufferPutResolver. */
class BufferDeleteResolver : DefaultDeleteResolver<BufferDB>() {
    /**
     * Every row with this UUID is removed, so any duplicate rows for one UUID go together.
     */
    override fun mapToDeleteQuery(buffer: BufferDB) = deleteBy("BufferTable", "UUID = ?", buffer.uuid)
}
