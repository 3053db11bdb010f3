package com.pelnorix.v2.sdk.server.model

import com.google.gson.annotations.SerializedName

data class AddressPartsServerModel(
    @SerializedName("CountryCode") val countryCode: String? = null,
    @SerializedName("Country") val country: String? = null,
    @SerializedName("County") val county: String? = null,
    @SerializedName("PostalCode") val postalCode: String? = null,
    @SerializedName("State") val state: String? = null,
    @SerializedName("City") val city: String? = null,
    @SerializedName("District") val distinct: String? = null,
    @SerializedName("Street") val street: String? = null,
    @SerializedName("House") val house: String? = null
)

/** An incoming (raw) tag as the incoming service returns it. */
data class RawTagServerModel(
    @SerializedName("Tag") val tag: String? = null,
    @SerializedName("Type") val type: String? = null,
    @SerializedName("Source") val source: String? = null
)

/** One bar of a statistics diagram: a label (a day, yyyy-MM-dd) and its value. */
data class DiagramEntry(
    @SerializedName("Label") val label: String? = null,
    @SerializedName("Value") val value: Double = 0.0
)

/** One "Params" item of a heartbeat: a HeartbeatParamEnum value and its text. */
data class HeartbeatParam(
    @SerializedName("Name") val name: String,
    @SerializedName("Value") val value: String?
)

enum class Locale { EN, RU, PT, ES }

enum class StatisticPeriod { DAY, WEEK, TWO_WEEKS, ALL_TIME }
