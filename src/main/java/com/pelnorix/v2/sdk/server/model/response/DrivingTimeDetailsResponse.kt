/*
 * Holds driving-time figures and three optional diagram series, read from server JSON through
 * their Gson key names. Every constructor parameter has a default, so Kotlin generates a
 * no-argument constructor, and a key missing from the JSON leaves 0.0 or null in place of an
 * error.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.DiagramEntry

/**
 * The diagram arrays may be null, so check them before iterating; the generated equals compares
 * arrays by reference, not by content.
 */
data class DrivingTimeDetailsResponse(
    @SerializedName("DailyAverageDrivingTimeMin")
    var dailyAverageDrivingTimeMin: Double = 0.0,
    @SerializedName("NightHours")
    var nightHours: Double = 0.0,
    @SerializedName("RushHours")
    var rushHours: Double = 0.0,
    @SerializedName("TotalDriveTimeHours")
    var totalDriveTimeHours: Double = 0.0,
    @SerializedName("RatingTimeOfDay")
    var ratingTimeOfDay: Double = 0.0,
    @SerializedName("NightHoursDiagram")
    var nightHoursDiagram: Array<DiagramEntry>? = null,
    @SerializedName("RushHoursDiagram")
    var rushHoursDiagram: Array<DiagramEntry>? = null,
    @SerializedName("DayHoursDiagram")
    var dayHoursDiagram: Array<DiagramEntry>? = null
): BaseResult()
