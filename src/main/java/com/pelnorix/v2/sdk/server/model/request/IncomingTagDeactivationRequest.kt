/*
 * Gson body that deactivates one tag, identified by tag and type, with a nullable deactivation
 * time.
 */
package com.pelnorix.v2.sdk.server.model.request

import com.google.gson.annotations.SerializedName

data class IncomingTagDeactivationRequest(
    @SerializedName("DeactivationTime")
    val deactivationTime: String?,
    @SerializedName("Tag")
    val tag: String?,
    @SerializedName("Type")
    val type: String?
)
