/*
 * Gson body that activates one incoming tag, sending its source, tag, type and activation time;
 * all four values may be null.
 */
package com.pelnorix.v2.sdk.server.model.request

import com.google.gson.annotations.SerializedName

data class IncomingTagActivationRequest(
    @SerializedName("Source")
    val source: String?,
    @SerializedName("Tag")
    val tag: String?,
    @SerializedName("Type")
    val type: String?,
    @SerializedName("ActivationTime")
    val activationTime: String?
)
