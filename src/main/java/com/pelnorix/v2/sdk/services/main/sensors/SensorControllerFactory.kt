package com.pelnorix.v2.sdk.services.main.sensors

import android.content.Context
import android.os.Looper

object SensorControllerFactory {
    /** Sensor events arrive on [looper]; listeners are called every [periodMs]. */
    fun createSensorController(context: Context, periodMs: Long, looper: Looper, vararg sensorTypes: Int): SensorController =
        SensorControllerImpl(context, looper, periodMs, *sensorTypes)
}
