package com.pelnorix.v2.sdk.server.model.start_reasons

import com.google.gson.annotations.SerializedName

/**
 * Response model for get starting reasons schedule request.
 *
 */

data class ScheduleResponse(
    @SerializedName("Schedule")
    val schedule: Schedule?,
    @SerializedName("IsDefault")
    val isDefault: Boolean?
)
