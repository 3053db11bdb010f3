/*
 * Pairs a track token with a share type, which Gson writes under the keys TrackToken and
 * ShareType.
 */
package com.pelnorix.v2.sdk.server.model.request

import com.google.gson.annotations.SerializedName

data class ShareTripRequest(

    @SerializedName("TrackToken") var trackToken: String,
    @SerializedName("ShareType") var shareType: String
)
