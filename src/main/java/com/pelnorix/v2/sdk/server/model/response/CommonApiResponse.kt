/*
 * A generic envelope that adds a typed Result payload to the fields inherited from CommonResponse.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName

internal data class CommonApiResponse<Result>(
    @SerializedName("Result")
    val result: Result
): CommonResponse()
