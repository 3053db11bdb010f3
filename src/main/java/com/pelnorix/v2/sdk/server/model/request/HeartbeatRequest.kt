/*
 * Gson-serialized heartbeat body reporting charge level, Wi-Fi, GPS, mobile data and real-time
 * location toggles, a trip count, a creation time and HeartbeatParam entries; every property is a
 * mutable var.
 */
package com.pelnorix.v2.sdk.server.model.request

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.HeartbeatParam

/**
 * Only params has no default, so each construction must supply that list.
 */
data class HeartbeatRequest(
    @SerializedName("ChargeLevel")
    var chargeLevel: Double = 0.0,

    @SerializedName("WifiEnabled")
    var wifiEnabled: Boolean = false,

    @SerializedName("GPSEnabled")
    var gpsEnabled: Boolean = false,

    @SerializedName("MobileDataEnabled")
    var mobileDataEnabled: Boolean = false,

    @SerializedName("NotLoadTripsCount")
    var notLoadTripsCount: Int = 0,

    @SerializedName("RealTimeLocationEnabled")
    var isRealTimeLocationEnabled: Boolean = false,

    @SerializedName("CreatedDate")
    var createdDate: String? = null,

    @SerializedName("Params")
    var params: List<HeartbeatParam>
)
