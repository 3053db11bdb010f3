/*
 * Request bodies that send track tokens or track tags under their JSON keys.
 */
package com.pelnorix.v2.sdk.server.model.request

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.TrackTagServerModel

class TrackTokensRequest(@SerializedName("TrackTokens") val trackTokens: List<String>)

class TracksTagsRequest(@SerializedName("Tags") val tags: Array<TrackTagServerModel>)
