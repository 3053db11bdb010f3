/*
 * Nullable latitude/longitude pair that serializes itself to JSON with Gson.
 */
package com.pelnorix.v2.sdk.model.realtime.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Coordinate
(
    @SerializedName("latitude")
    val latitude: Double ?,

    @SerializedName("longitude")
    val longitude: Double ?
){
    // Creates a new Gson instance on every call.
    fun toJson(): String {return Gson().toJson(this)}
}
