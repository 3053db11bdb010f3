/*
 * Gson-mapped settings naming a server, port, protocol and device, with separate location settings
 * for stops and trips.
 */
package com.pelnorix.v2.sdk.model.realtime.configuration

import com.google.gson.annotations.SerializedName

data class RTDConfiguration(
    @SerializedName("IMEI")
    val imei: String?,
    @SerializedName("Odometr")
    val odometer: Int?,
    @SerializedName("Port")
    val port: Int?,
    @SerializedName("Protocol")
    val protocol: Int?,
    @SerializedName("Server")
    val server: String?,
    @SerializedName("StopConfig")
    val stopConfig: LocationConfig?,
    @SerializedName("TripConfig")
    val tripConfig: LocationConfig?,
    @SerializedName("UseServerConfig")
    val useServerConfig: Boolean?
)
