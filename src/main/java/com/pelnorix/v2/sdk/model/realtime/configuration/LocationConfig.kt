/*
 * Gson-mapped period, radius and send-pack count, each defaulting to zero when built in Kotlin
 * without arguments.
 */
package com.pelnorix.v2.sdk.model.realtime.configuration

import com.google.gson.annotations.SerializedName

data class LocationConfig(
    @SerializedName("Period")
    val period: Long = 0,
    @SerializedName("Radius")
    val radius: Float = 0f,
    @SerializedName("SendVolumePack")
    val sendVolumePack: Int = 0
)
