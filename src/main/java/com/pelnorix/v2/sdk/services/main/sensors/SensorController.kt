package com.pelnorix.v2.sdk.services.main.sensors

import com.pelnorix.android.tracking.data.sensors.models.VectorEvent

/**
 * Reads the device's sensors (as an android.hardware.SensorEventListener) and passes the latest
 * readings to its listeners at a fixed period.
 */
interface SensorController : android.hardware.SensorEventListener {
    /** The latest reading of [sensorType]; reading it clears it. */
    fun getSensorVector(sensorType: Int): VectorEvent
    fun start(vararg listeners: SensorEventListener)
    fun stop()
    fun changeFrequency(frequencyInMilliseconds: Long)
    fun addListener(listener: SensorEventListener)
    fun removeListener(listener: SensorEventListener)
}
