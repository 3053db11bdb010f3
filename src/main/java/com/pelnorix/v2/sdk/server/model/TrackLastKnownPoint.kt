/*
 * Holds a location point's latitude, longitude, accuracy, date and origin, mapped by Gson to
 * capitalised JSON keys.
 */
package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

/**
 * Date and origin stay unparsed strings.
 */
data class TrackLastKnownPoint(
    @SerializedName("Latitude") val latitude: Double = 0.0,
    @SerializedName("Longitude") val longitude: Double = 0.0,
    @SerializedName("Accuracy") val accuracy: Float = 0f,
    @SerializedName("PointDate") val date: String? = null,
    @SerializedName("PointOrigin") val origin: String? = null
)
