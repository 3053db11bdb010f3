package com.pelnorix.v2.sdk.server.model.start_reasons

import com.google.gson.annotations.SerializedName

/**
 * Starting reasons schedule info.
 */

data class Schedule(
    @SerializedName("Auto")
    val auto: Map<String, ScheduleDay>?,
    @SerializedName("ELM327")
    val elm327: Map<String, ScheduleDay>?,
    @SerializedName("Manual")
    val manual: Map<String, ScheduleDay>?,
    // Local overrides that SdkHandlerQueue writes before it stores the schedule in SdkSettings.
    @SerializedName("EnablePolygons")
    var enablePolygons: Boolean? = null,
    @SerializedName("EnableBluetoothBeacon")
    var enableBluetoothBeacon: Boolean? = null,
    @SerializedName("EnableRealTimeLocation")
    val enableRealTimeLocation: Boolean? = null,
    @SerializedName("ScheduleTimePeriods")
    var scheduleTimePeriods: List<ScheduleInterval>? = null
)
