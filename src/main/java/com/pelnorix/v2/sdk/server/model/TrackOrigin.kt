/*
 * Mutable Gson model for a track origin: display name, code and whether it can be selected.
 */
package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

data class TrackOrigin(
    @SerializedName("DisplayName") var name: String? = null,
    @SerializedName("TrackOriginCode") var code: String? = null,
    @SerializedName("CanBeSelected") var canBeSelected: Boolean = false
)
