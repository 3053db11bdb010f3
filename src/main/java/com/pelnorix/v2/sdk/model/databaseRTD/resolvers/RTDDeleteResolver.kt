package com.pelnorix.v2.sdk.model.databaseRTD.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.deleteBy
import com.pelnorix.v2.sdk.model.databaseRTD.models.RTDPointDataDb

/** Deletes a point by its Id, the key of RTDPutResolver. */
class RTDDeleteResolver : DefaultDeleteResolver<RTDPointDataDb>() {
    override fun mapToDeleteQuery(point: RTDPointDataDb) = deleteBy("RTDTable", "Id = ?", point.id)
}
