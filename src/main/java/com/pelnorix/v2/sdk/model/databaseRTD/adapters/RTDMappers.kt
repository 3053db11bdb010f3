package com.pelnorix.v2.sdk.model.databaseRTD.adapters

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.v2.sdk.model.databaseRTD.models.RTDPointDataDb
import com.pelnorix.v2.sdk.model.realtime.model.Coordinate
import com.pelnorix.v2.sdk.model.realtime.model.RTDPointData

/**
 * Only the fields below are carried over; altitude, course, accuracy, satellite count, battery
 * voltage and odometer are not copied.
 */
internal fun RTDPointDataDb.convertToRaxelFormat(): RTDPointData {
  // Events are kept as JSON array text and parsed into a list here; empty text gives no events.
  val events: MutableList<Event> = Gson().fromJson(this.events,
    object: TypeToken<MutableList<Event>>(){}.type) ?: mutableListOf()

  return RTDPointData(
    userId = this.userId,
    accX = this.accX,
    accY = this.accY,
    accZ = this.accZ,
    gyroX = this.gyroX,
    gyroY = this.gyroY,
    gyroZ = this.gyroZ,
    powerStatus = this.powerStatus,
    batteryLevel = this.batteryLevel,
    coords = Coordinate(latitude = this.latitude, longitude = this.longitude),
    vehicleIndicators = this.vehicleIndicators,
    networkStatus = this.networkStatus,
    status =  this.status,
    // m/s to km/h
    speed = speed?.times(3.6),
    // milliseconds to seconds
    deviceDT = deviceDT?.div(1000),
    messageType = this.messageType,
    events = events)
}
