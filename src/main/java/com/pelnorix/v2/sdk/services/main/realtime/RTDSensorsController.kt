/*
 * Gathers accelerometer and gyroscope readings and keeps, for each sensor, the largest-magnitude
 * value per axis since the last read. start registers both sensors on a Handler built from the
 * given looper, and stop unregisters them. Each event updates the matching peak vector under that
 * sensor's lock, then calls the optional listener with both vectors and the wall-clock time.
 * getAccVector and getGyroVector return a copy and reset the stored vector, so each peak covers
 * the span between two reads. Because there is a separate lock per sensor, a read-and-clear of one
 * vector cannot interleave with updates to that same vector.
 */
package com.pelnorix.v2.sdk.services.main.realtime

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs

internal class RTDSensorsController(
    val context: Context,
    looper: Looper,
    private val listener: ((
            accelerometer: VectorEvent,
            gyroscope: VectorEvent,
            timestampInMillis: Long
    ) -> Unit)? = null
) : SensorEventListener {
    private val tag = RTDSensorsController::class.java.simpleName

    /**
     * Wall-clock milliseconds of the latest event of either sensor type; it is sent to the
     * listener.
     */
    private var timestampSensor = 0L
    private val handler: Handler
    private val sensorManager: SensorManager
    /**
     * getDefaultSensor returns null on a device without that sensor.
     */
    private val sensorAcceler: Sensor?
    private val sensorGyro: Sensor?

    private var gyroSensorDelay = SensorManager.SENSOR_DELAY_NORMAL
    private var accelerometerSensorDelay = SensorManager.SENSOR_DELAY_NORMAL

    /**
     * Both vectors start at zero, so the first nonzero reading on an axis replaces it.
     */
    private val lastAccelerometerValue = VectorEvent(0.0, 0.0, 0.0, 0.0)
    private val lastGyroscopeValue = VectorEvent(0.0, 0.0, 0.0, 0.0)

    /**
     * Accelerometer and gyroscope state have separate locks, so work on one never waits on the
     * other.
     */
    private val accelLock = ReentrantLock()
    private val gyroLock = ReentrantLock()

    init {
        handler = Handler(looper)
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorAcceler = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensorGyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // A null event is ignored.
        event?.run {
            onNewValues(values, sensor.type)
        }
    }

    // Keeps the per-axis peak values until the vector is read and cleared
    internal fun onNewValues(values: FloatArray, type: Int) {
        // Reads three axes, which both registered sensor types provide.
        val X = values[0].toDouble()
        val Y = values[1].toDouble()
        val Z = values[2].toDouble()
        // Whole seconds from integer division, e.g. 12_345 ms gives 12.0.
        val timestamp: Double = (System.currentTimeMillis() / 1000L).toDouble()

        timestampSensor = System.currentTimeMillis()

        when (type) {
            Sensor.TYPE_ACCELEROMETER -> {
                accelLock.withLock {
                    // Compares magnitudes but stores the signed reading. With a stored 4.0, a
                    // reading of -5.0 replaces it, while -4.0 does not. The timestamp moves
                    // whenever any axis grows.
                    if (abs(lastAccelerometerValue.getX()) < abs(X)) {
                        lastAccelerometerValue.setX(X)
                        lastAccelerometerValue.setTimestamp(timestamp)
                    }
                    if (abs(lastAccelerometerValue.getY()) < abs(Y)) {
                        lastAccelerometerValue.setY(Y)
                        lastAccelerometerValue.setTimestamp(timestamp)
                    }
                    if (abs(lastAccelerometerValue.getZ()) < abs(Z)) {
                        lastAccelerometerValue.setZ(Z)
                        lastAccelerometerValue.setTimestamp(timestamp)
                    }
                }
            }
            // Same peak rule as for the accelerometer, applied to the gyroscope vector.
            Sensor.TYPE_GYROSCOPE -> {
                gyroLock.withLock {
                    if (abs(lastGyroscopeValue.getX()) < abs(X)) {
                        lastGyroscopeValue.setX(X)
                        lastGyroscopeValue.setTimestamp(timestamp)
                    }
                    if (abs(lastGyroscopeValue.getY()) < abs(Y)) {
                        lastGyroscopeValue.setY(Y)
                        lastGyroscopeValue.setTimestamp(timestamp)
                    }
                    if (abs(lastGyroscopeValue.getZ()) < abs(Z)) {
                        lastGyroscopeValue.setZ(Z)
                        lastGyroscopeValue.setTimestamp(timestamp)
                    }
                }
            }
        }

        // Runs after every event and passes the live peak vectors rather than copies.
        listener?.invoke(lastAccelerometerValue, lastGyroscopeValue, timestampSensor)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    internal fun start() {
        // Events arrive on the Handler's looper thread.
        sensorManager.registerListener(this, sensorAcceler, accelerometerSensorDelay, handler)
        sensorManager.registerListener(this, sensorGyro, gyroSensorDelay, handler)

        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "start() called")
    }

    internal fun stop() {
        sensorManager.unregisterListener(this, sensorAcceler)
        sensorManager.unregisterListener(this, sensorGyro)

        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "stop() called")
    }

    internal fun getAccVector(): VectorEvent {
        return accelLock.withLock {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "getAccVector() called: ".plus(lastAccelerometerValue))

            // apply's receiver is the copy, so the copy taken before clear() is what gets
            // returned. Holding the lock stops an update from landing between the copy and the
            // clear.
            return@withLock lastAccelerometerValue.getClone().apply { lastAccelerometerValue.clear() }
        }
    }

    internal fun getGyroVector(): VectorEvent {
        return gyroLock.withLock {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "getGyroVector() called: ".plus(lastGyroscopeValue))

            // Same copy-then-clear under gyroLock as getAccVector.
            return@withLock lastGyroscopeValue.getClone().apply { lastGyroscopeValue.clear() }
        }
    }
}
