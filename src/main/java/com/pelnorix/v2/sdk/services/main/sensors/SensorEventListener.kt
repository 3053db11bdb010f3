package com.pelnorix.v2.sdk.services.main.sensors

import com.pelnorix.android.tracking.data.sensors.models.VectorEvent

/** Gets the latest accelerometer and gyroscope readings at the sensor controller's period. */
interface SensorEventListener {
    fun onSensorChanged(accelerometerVector: VectorEvent, gyroscopeVector: VectorEvent)
}
