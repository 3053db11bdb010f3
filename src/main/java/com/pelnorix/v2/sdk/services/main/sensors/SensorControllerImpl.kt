/*
 * Collects readings from the requested hardware sensors and passes the latest accelerometer and
 * gyroscope values to registered listeners at a fixed period. The controller registers itself with
 * the Android sensor manager on a handler for the given looper and stores the newest x, y, z
 * reading for each sensor type. A Timer thread reads these stored values each period and calls
 * every listener. stop cancels the timer, drops all listeners and unregisters from the sensor
 * manager.
 */
package com.pelnorix.v2.sdk.services.main.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class SensorControllerImpl(
        context: Context,
        looper: Looper,
        sensorsFrequencyInMilliseconds: Long,
        vararg sensorTypes: Int) : SensorController {

    private val sensorTypes = sensorTypes
    private var timer = Timer()
    private var timerTask: TimerTask = object : TimerTask() {
        override fun run() {
            notifyListeners()
        }
    }
    private val sensors = ConcurrentHashMap<Int, Sensor>()
    private val sensorValues = ConcurrentHashMap<Int, VectorEvent>()
    /**
     * Guarded by the fair lock, because callers add and remove listeners on their own threads
     * while the timer thread iterates the list.
     */
    private val eventListeners = mutableListOf<SensorEventListener>()
    private val sensorManager: SensorManager
    private val handler: Handler
    private var sensorsFrequency: Long = 0
    private val lock = ReentrantLock(true)

    override fun getSensorVector(sensorType: Int): VectorEvent {
        return try {
            // Returns a copy of the stored reading and then calls clear on the stored one. A type
            // with no reading yet yields an empty VectorEvent.
            sensorValues[sensorType]?.clone ?: VectorEvent()
        } finally {
            sensorValues[sensorType]?.clear()
        }
    }

    init {
        this.sensorsFrequency = sensorsFrequencyInMilliseconds
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        handler = Handler(looper)
    }

    override fun start(vararg listeners: SensorEventListener) {
        lock.withLock {
            if (listeners.isNotEmpty()) {
                eventListeners.addAll(listeners.toList())
            }
        }
        for (type in sensorTypes) {
            val sensor = registerSensor(type)
            // Sensor types the device lacks are left out of the map, so stop does not unregister
            // anything for them.
            if (sensor != null) sensors[type] = sensor
        }
        scheduleTimer()
    }

    override fun stop() {
        stopTimer()
        lock.withLock {
            eventListeners.clear()
        }
        sensors.values.forEach {
            sensorManager.unregisterListener(this, it)
        }
    }

    override fun changeFrequency(frequencyInMilliseconds: Long) {
        // The new period takes effect through rescheduling, and the first notification after the
        // change fires immediately.
        sensorsFrequency = frequencyInMilliseconds
        stopTimer()
        scheduleTimer()
    }

    override fun addListener(listener: SensorEventListener) {
        lock.withLock {
            eventListeners.add(listener)
        }
    }

    override fun removeListener(listener: SensorEventListener) {
        lock.withLock {
            eventListeners.remove(listener)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Keeps only the first three values and uses the wall-clock time of arrival, not the
        // event's timestamp, as the fourth component.
        sensorValues[event.sensor.type] = VectorEvent(
                event.values[0].toDouble(),
                event.values[1].toDouble(),
                event.values[2].toDouble(),
                System.currentTimeMillis().toDouble()
        )
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { /*do nothing*/
    }

    private fun scheduleTimer() {
        // A cancelled Timer can't be reused, so each schedule creates a new Timer and TimerTask.
        // The period must be positive, or Timer.schedule throws. The Timer replaced here is
        // cancelled, so its thread ends.
        timer.cancel()
        timer = Timer()
        timerTask = object : TimerTask() {
            override fun run() {
                notifyListeners()
            }
        }
        // With a zero initial delay, listeners are notified at once, and may get empty vectors
        // before any sensor event has arrived.
        timer.schedule(timerTask, 0, sensorsFrequency)
    }

    private fun stopTimer() {
        timer.cancel()
        timer.purge()
    }

    private fun notifyListeners() {
        lock.withLock {
            eventListeners.forEach {
                // A sensor that has not reported yet, or was never registered, is passed as an
                // empty VectorEvent.
                it.onSensorChanged(
                        sensorValues[Sensor.TYPE_ACCELEROMETER] ?: VectorEvent(),
                        sensorValues[Sensor.TYPE_GYROSCOPE] ?: VectorEvent()
                )
            }
        }
    }

    private fun registerSensor(type: Int): Sensor? {
        val sensor = sensorManager.getDefaultSensor(type)
        if (sensor != null) {
            // Events arrive on the handler's looper at the normal rate, independent of the timer
            // period that drives listener calls.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, handler)
        }
        return sensor
    }
}
