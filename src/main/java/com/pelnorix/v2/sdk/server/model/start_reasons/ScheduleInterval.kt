package com.pelnorix.v2.sdk.server.model.start_reasons

import com.google.gson.annotations.SerializedName

/**
 * Starting reasons interval.
 */

data class ScheduleInterval(
    @SerializedName("F")
    val finish: Int,
    @SerializedName("S")
    val start: Int
)
