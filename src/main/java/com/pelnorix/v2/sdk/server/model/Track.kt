package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName
import com.pelnorix.android.tracking.data.sensors.models.Event

/** A track as uploaded: the "Track" object of track.json (TrackUtils writes the same keys). */
class Track(
    @SerializedName("uniqueId") val uniqueId: Long,
    @SerializedName("StartDate") val startDate: String,
    @SerializedName("EndDate") val endDate: String,
    @SerializedName("Points") val points: Array<TrackPoint>,
    @SerializedName("StartReason") val startReason: String,
    @SerializedName("StopReason") val stopReason: String,
    @SerializedName("LastKnownPoints") val lastKnownPoints: Array<TrackLastKnownPoint>,
    @SerializedName("Events") val events: Array<Event>
)
