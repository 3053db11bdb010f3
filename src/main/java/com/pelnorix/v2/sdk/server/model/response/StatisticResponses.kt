/*
 * Gson targets for statistics replies. Each one extends BaseResult, so the reply's Code and
 * Message parse alongside its own fields, and a missing field keeps its zero or null default.
 */
package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.DiagramEntry

/**
 * As a data class, its generated equals and toString cover only the constructor fields. They leave
 * out the inherited Code and Message.
 */
data class DashboardInfoResponse(
    @SerializedName("Rating") var rating: Int = 0,
    @SerializedName("Discount") var discount: Int = 0,
    @SerializedName("DrivingLevel") var drivingLevel: Int = 0,
    @SerializedName("SpeedLevel") var speedLevel: Int = 0,
    @SerializedName("MileageLevel") var mileageLevel: Int = 0,
    @SerializedName("PhoneLevel") var phoneLevel: Int = 0,
    @SerializedName("TimeOfDayScore") var timeOfDayScore: Int = 0
) : BaseResult()

/**
 * The diagram arrays stay null when the reply omits them, and equals compares those arrays by
 * reference.
 */
data class DrivingDetailsResponse(
    @SerializedName("DrivingRating") var drivingRating: Int = 0,
    @SerializedName("HeavyBrakingFrequencyFor100Km") var heavyBrakingFrequencyFor100Km: Float = 0f,
    @SerializedName("ActiveAccelerationFrequencyFor100Km") var activeAccelerationFrequencyFor100Km: Float = 0f,
    @SerializedName("HeavyBrakingCountForPeriod") var heavyBrakingCountForPeriod: Int = 0,
    @SerializedName("ActiveAccelerationCountForPeriod") var activeAccelerationCountForPeriod: Int = 0,
    @SerializedName("HeavyBrakingDiagram") var heavyBrakingDiagrams: Array<DiagramEntry>? = null,
    @SerializedName("ActiveAccelerationDiagram") var activeAccelerationDiagram: Array<DiagramEntry>? = null
) : BaseResult()
