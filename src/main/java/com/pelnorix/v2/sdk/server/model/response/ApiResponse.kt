package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName

/**
 * The envelope of the stage, incoming and statistics services: {"Result": {...}, "Error": {...}}.
 * A failure comes either as an Error object or as a Result whose Code is outside 200..299.
 */
class ApiResponse<R>(
    @SerializedName("Result") val result: R? = null,
    @SerializedName("Error") val error: Error? = null
) {
    data class Error(
        @SerializedName("Code") val code: Int = 0,
        @SerializedName("Message") val message: Any? = null
    )
}

/** The code and message every Result of an ApiResponse (and a heartbeat reply) carries. */
open class BaseResult {
    @SerializedName("Code")
    var code: Int = 0
    @SerializedName("Message")
    var message: String? = null

    override fun toString(): String = "${javaClass.simpleName}(code=$code, message=$message)"
}

/** The status part of the car, user, RTD and accident services' envelope (CommonApiResponse). */
open class CommonResponse {
    @SerializedName("Status")
    var status: Int = 0
    @SerializedName("Title")
    var title: String? = null
}
