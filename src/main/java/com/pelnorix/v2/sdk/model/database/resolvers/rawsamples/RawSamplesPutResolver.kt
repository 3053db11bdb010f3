/*
 * Tells StorIO how to write a RawSampleDB into RawSamplesTable: the update built here is tried
 * first, and if it touches no row the same content values are inserted instead.
 */
package com.pelnorix.v2.sdk.model.database.resolvers.rawsamples

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.buffers.RawSampleDB

class RawSamplesPutResolver : DefaultPutResolver<RawSampleDB>() {
    override fun mapToInsertQuery(sample: RawSampleDB): InsertQuery {
        return InsertQuery.builder().table("RawSamplesTable").build()
    }

    /**
     * A row matches only when ID, BUFFER_ID and the source ordinal all agree, so the same ID under
     * another buffer or source does not match and falls through to the insert.
     */
    override fun mapToUpdateQuery(sample: RawSampleDB): UpdateQuery {
        return UpdateQuery.builder().table("RawSamplesTable")
                .where("ID= ? AND BUFFER_ID= ? AND SAMPLE_SOURCE= ?")
                .whereArgs(sample.id, sample.bufferId, sample.source.ordinal)
                .build()
    }

    override fun mapToContentValues(sample: RawSampleDB): ContentValues {
        return ContentValues().apply {
            put("ID", sample.id)
            put("SAMPLE_INDEX", sample.index)
            put("BUFFER_ID", sample.bufferId)
            put("ACC_Z", sample.accZ)
            put("ACC_X", sample.accX)
            put("ACC_Y", sample.accY)
            put("GYRO_X", sample.gyroX)
            put("GYRO_Y", sample.gyroY)
            put("GYRO_Z", sample.gyroZ)
            put("TIME", sample.time)
            put("GPS_SPEED", sample.gpsSpeed)
            // Stored as the ordinal, the number RawSamplesGetResolver later uses as an index into
            // SampleSource.values().
            put("SAMPLE_SOURCE", sample.source.ordinal)
        }
    }
}
