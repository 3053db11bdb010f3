/*
 * Pairs a track token with its update date, both kept as strings and mapped by Gson.
 */
package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

data class TrackShortServerModel(@SerializedName("TrackToken") var trackToken: String,
                                 @SerializedName("DateUpdated") var dateUpdated: String)
