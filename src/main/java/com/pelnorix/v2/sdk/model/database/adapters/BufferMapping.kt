/*
 * Maps a sensor Buffer to and from its stored BufferDB row. Storing keeps only the id and start
 * time of the wrapped HFAccidentRaw and leaves the third field null.
 */
package com.pelnorix.v2.sdk.model.database.adapters

import com.pelnorix.android.tracking.data.sensors.models.buffers.Buffer
import com.pelnorix.android.tracking.data.sensors.models.buffers.HFAccidentRaw
import com.pelnorix.android.tracking.data.sensors.models.buffers.RawSample
import com.pelnorix.v2.sdk.model.database.models.buffers.BufferDB

fun Buffer.convert(): BufferDB = BufferDB(hFAccidentRaw.id, hFAccidentRaw.timeStart, null)

/**
 * BufferDB holds no samples, so the caller must supply both sample lists.
 */
fun BufferDB.convert(before: List<RawSample>, after: List<RawSample>): Buffer =
        Buffer(HFAccidentRaw(
                this.uuid,
                after,
                before,
                this.timeStart
        ))
