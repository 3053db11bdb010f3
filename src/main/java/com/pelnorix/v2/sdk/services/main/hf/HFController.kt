package com.pelnorix.v2.sdk.services.main.hf

import com.google.android.gms.location.LocationListener
import com.pelnorix.v2.sdk.services.main.sensors.SensorEventListener

/**
 * Takes fixes and sensor samples while HF recording runs.
 */
internal interface HFController : LocationListener, SensorEventListener {
    fun start()

    fun stop()
}
