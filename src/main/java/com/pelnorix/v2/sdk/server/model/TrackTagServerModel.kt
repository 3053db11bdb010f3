/*
 * Gson model for one track tag with its type and source, all nullable strings defaulting to null.
 */
package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

data class TrackTagServerModel(@SerializedName("Tag") val tag: String? = null,
                               @SerializedName("Type") val type: String? = null,
                               @SerializedName("Source") val source: String? = null)
