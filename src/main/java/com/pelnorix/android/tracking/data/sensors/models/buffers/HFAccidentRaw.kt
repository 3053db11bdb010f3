/*
 * Gson model of one HFAccidentRaw record: an id, a start time, and two lists of RawSample
 * readings, one before and one after.
 */
package com.pelnorix.android.tracking.data.sensors.models.buffers

import com.google.gson.annotations.SerializedName

data class HFAccidentRaw(
        @SerializedName("Id")
        val id: String,
        @SerializedName("RawSampleAfter")
        val rawSampleAfter: List<RawSample>,
        @SerializedName("RawSampleBefore")
        val rawSampleBefore: List<RawSample>,
        @SerializedName("TimeStart")
        val timeStart: Long
)
