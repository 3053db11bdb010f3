/*
 * Holds one HFControllerImpl and one sensor controller for the accelerometer and gyroscope,
 * running on a looper named "HFLooper". start starts the controller and then passes it to the
 * sensor controller as receiver; stop stops both. Every accessor, start and stop throw
 * IllegalStateException until initialize has run.
 */
package com.pelnorix.v2.sdk.services.main.hf

import android.content.Context
import android.hardware.Sensor
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.services.main.sensors.SensorController
import com.pelnorix.v2.sdk.services.main.sensors.SensorControllerFactory
import com.pelnorix.v2.sdk.utils.HandlerUtils

internal object HFMediator {

    /**
     * Set only by initialize and never reset.
     */
    private var hfController: HFControllerImpl? = null

    private var sensorController: SensorController? = null

    /**
     * False while HF is off: initialize runs only when the HF feature is enabled.
     */
    val isInitialized: Boolean
        get() = hfController != null

    val hfDataManager: HFDataManager
        get() {
            checkInitialize()
            return hfController!!
        }

    fun getHfController(): HFController {
        checkInitialize()
        return hfController!!
    }

    fun initialize(context: Context, settings: SdkSettings) {
        try {
            // The exception from checkInitialize serves as the "not yet created" test. Repeated
            // calls keep the first controller and ignore the new context and settings.
            checkInitialize()
        } catch (e: IllegalStateException) {
            hfController = HFControllerImpl(context, settings)
            // Both fields are created together, so the !! reads in start and stop hold once
            // checkInitialize passes.
            sensorController = SensorControllerFactory.createSensorController(
                context,
                16,
                HandlerUtils.createLooper("HFLooper"),
                Sensor.TYPE_ACCELEROMETER,
                Sensor.TYPE_GYROSCOPE
            )
        }
    }

    fun start() {
        checkInitialize()
        // The controller starts first, so its log and vectors are reset before any samples are
        // delivered.
        hfController!!.start()
        sensorController!!.start(hfController!!)
    }

    fun stop() {
        checkInitialize()
        hfController!!.stop()
        sensorController!!.stop()
    }

    private fun checkInitialize() {
        if (hfController == null) {
            throw IllegalStateException("initialize() method was not called")
        }
    }

}
