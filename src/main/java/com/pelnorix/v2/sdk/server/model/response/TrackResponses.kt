package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.RawTagServerModel
import com.pelnorix.v2.sdk.server.model.TrackOrigin
import com.pelnorix.v2.sdk.server.model.TrackServerModel
import com.pelnorix.v2.sdk.server.model.TrackShortServerModel
import com.pelnorix.v2.sdk.server.model.TrackTagServerModel

class GetTracksResponse(@SerializedName("Tracks") val tracks: Array<TrackServerModel>? = null) : BaseResult()

/** The body of StageTextApi.getTracksOffset, parsed by the caller. */
class GetTracksOffsetResponse(@SerializedName("Tracks") val tracks: Array<TrackServerModel>? = null) : BaseResult()

class GetTracksShortDataResponse(@SerializedName("Tracks") val tracks: Array<TrackShortServerModel>? = null) : BaseResult()

class GetTracksShortDataOffsetResponse(@SerializedName("Tracks") val tracks: Array<TrackShortServerModel>? = null) : BaseResult()

/** track carries its points. */
class GetTrackDetailsResponse(@SerializedName("Track") val track: TrackServerModel? = null) : BaseResult()

class GetTrackOriginDictionaryResponse(@SerializedName("Origins") val origins: Array<TrackOrigin>? = null) : BaseResult()

/** The track's tags; add and remove reply with the tags the track has afterwards. */
class GetTracksTagsResponse(@SerializedName("Tags") val tags: Array<TrackTagServerModel>? = null) : BaseResult()

class AddTracksTagsResponse(@SerializedName("Tags") val tags: Array<TrackTagServerModel>? = null) : BaseResult()

class RemoveTracksTagsResponse(@SerializedName("Tags") val tags: Array<TrackTagServerModel>? = null) : BaseResult()

/** The incoming (raw) tags active at the asked time. */
class GetRawTagsResponse(@SerializedName("Tags") val trackTags: Array<RawTagServerModel>? = null) : BaseResult()

class TagsRemoveResponse(@SerializedName("DeactivatedTagsAmount") val deactivatedTagsAmount: Int = 0) : BaseResult()
