/*
 * Request body that carries real-time data points under the JSON key RealTimeDataPoints.
 */
package com.pelnorix.v2.sdk.server.rest.api

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.model.realtime.model.RTDPointData

data class RTDBody(
    @SerializedName("RealTimeDataPoints")
    val points: List<RTDPointData>
)
