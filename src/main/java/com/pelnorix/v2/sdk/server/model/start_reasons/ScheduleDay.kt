package com.pelnorix.v2.sdk.server.model.start_reasons

import com.google.gson.annotations.SerializedName

/**
 * Starting reasons schedule day info.
 */

data class ScheduleDay(
    @SerializedName("Allowed")
    val allowed: List<ScheduleInterval>?
)
