package com.pelnorix.v2.sdk.model.database.adapters

import com.pelnorix.android.tracking.data.sensors.models.buffers.RawSample
import com.pelnorix.v2.sdk.model.database.models.buffers.RawSampleDB
import com.pelnorix.v2.sdk.model.database.models.buffers.SampleSource

/**
 * A raw sample as a row of the buffer [bufferId]; the row id is left to the database.
 */
fun convert(sample: RawSample, bufferId: String, source: SampleSource): RawSampleDB = with(sample) {
    RawSampleDB(bufferId, accX, accY, accZ, gpsSpeed, gyroX, gyroY, gyroZ, time, source, index)
}
