/*
 * Deletes a RawSampleDB from RawSamplesTable only when its id, bufferId and source all match.
 */
package com.pelnorix.v2.sdk.model.database.resolvers.rawsamples

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pelnorix.v2.sdk.model.database.models.buffers.RawSampleDB
import com.pelnorix.v2.sdk.model.database.resolvers.deleteBy

/** Deletes by the same ID, BUFFER_ID and SAMPLE_SOURCE that RawSamplesPutResolver matches. */
class RawSamplesDeleteResolver : DefaultDeleteResolver<RawSampleDB>() {
    /**
     * The source is compared by its enum ordinal, the form the table stores. Reordering the
     * SampleSource constants would stop older rows from matching.
     */
    override fun mapToDeleteQuery(sample: RawSampleDB) =
        deleteBy("RawSamplesTable", "ID = ? AND BUFFER_ID = ? AND SAMPLE_SOURCE = ?", sample.id, sample.bufferId, sample.source.ordinal)
}
