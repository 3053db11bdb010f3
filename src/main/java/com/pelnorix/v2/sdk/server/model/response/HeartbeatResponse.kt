package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName

/**
 * All three flags are nullable despite defaulting to false, so read them null-safely.
 */
internal data class HeartbeatResponse(
    @SerializedName("EnableLogging") var enableLogging: Boolean? = false,
    @SerializedName("EnableTracking") var enableTracking: Boolean? = false,
    @SerializedName("EnableRealTimeLocation") var enableRealTimeLocation: Boolean? = false
): BaseResult()
