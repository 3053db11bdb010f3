/*
 * Gson wrapper that holds one HFAccidentRaw under the "HFAccidentRaw" key.
 */
package com.pelnorix.android.tracking.data.sensors.models.buffers

import com.google.gson.annotations.SerializedName

data class Buffer(
        @SerializedName("HFAccidentRaw")
        val hFAccidentRaw: HFAccidentRaw
)
