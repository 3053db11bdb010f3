/*
 * Request body holding a single nullable DeactivationTime value, serialized by Gson.
 */
package com.pelnorix.v2.sdk.server.model.request

import com.google.gson.annotations.SerializedName

data class AllIncomingTagsDeactivationRequest(
    @SerializedName("DeactivationTime")
    val deactivationTime: String?
)
