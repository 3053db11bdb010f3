/*
 * Records trips through TrackService with uploads going to a LocalServer. startTrip() initializes
 * TrackingApi and starts a trip by hand through the queue. drive() posts GPS fixes one simulated
 * second apart, and the tests read the stored tracks and their samples from the SDK database. The
 * init block points the settings at the server, enables the SDK and registers an accelerometer
 * shadow before any test runs. Tests cover samples built from fixes and sensor readings, cutting a
 * trip at the sample limit, and speed violations reported through SpeedViolationsReceiver.
 */
package com.pelnorix.v2.sdk.services.main.tracking

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import com.pelnorix.v2.sdk.AndroidPart
import com.pelnorix.v2.sdk.SdkHandlerQueue.StartReasons
import com.pelnorix.v2.sdk.SdkHandlerQueue.StopReasons
import com.pelnorix.v2.sdk.Settings
import com.pelnorix.v2.sdk.SpeedViolation
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.dao.TrackDao
import com.pelnorix.v2.sdk.model.database.dao.TrackSamplesDao
import com.pelnorix.v2.sdk.model.database.models.Track
import com.pelnorix.v2.sdk.model.database.tables.TrackTable
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SpeedViolationsReceiver
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** A trip started by hand, recorded by TrackService from posted fixes and sensor events. */
@RunWith(RobolectricTestRunner::class)
class TrackServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val android = AndroidPart(app)
    private val server = LocalServer()
    private val settings = SdkSettings(app)
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    /**
     * second and lat persist across drive() calls within a test, so later fixes keep moving north
     * and elapsed time keeps rising.
     */
    private var second = 0L
    private var lat = 52.0

    init {
        settings.overrideServerFromRemoteConfig = server.start()
        settings.isSdkEnable = true
        sensors.addSensor(accelerometer)
    }

    @After
    fun tearDown() = server.stop()

    private fun startTrip() {
        TrackingApi.instance.initialize(app, Settings())
        android.settle()
        TrackingApi.instance.queue.putUpdateTracker(true, true, StartReasons.StartTrackingManually.value)
        android.settle()
        // Later steps assume the trip has started and TrackService is running.
        assertTrue(android.isRunning(TrackService::class.java))
    }

    /** One fix a second heading north at [speed] m/s, each handled through to the database. */
    private fun drive(speed: Float, count: Int = 1) = repeat(count) {
        // Each fix moves speed meters north, the distance covered in one second at that speed.
        lat += speed / 111_195.0
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = 13.4
            this.speed = speed
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = ++second * 1_000_000_000L
        })
        // Settles only after every 100th fix and after the last one. The 3601-fix drive is
        // therefore settled in batches, and short drives are settled once at the end.
        if (it % 100 == 99 || it == count - 1) android.settle()
    }

    /**
     * Sorted by id, so the older track comes first when the result is destructured.
     */
    private fun tracks(): List<Track> = TrackDao(Database(app)).selectAllUnsentTracks().sortedBy { it.id }

    private fun samples(track: Track) = TrackSamplesDao(Database(app)).selectSamplesByTrackId(track.trackId.toLong())

    @Test
    fun fixesAndSensorsBecomeTrackWithSamples() {
        startTrip()
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, 9.81f)).build())
        Thread.sleep(1200) // the sensor controller hands its readings on once a second
        drive(10f, 5)

        val track = tracks().single()
        assertEquals(StartReasons.StartTrackingManually.value, track.startReason)
        val points = samples(track)
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), points.map { it.number })
        // 10 m/s times 3.6 gives 36 km/h.
        assertEquals(36.0, points.last().speedKmh, 0.1)
        // The Z reading sent before driving appears unrotated in the last sample.
        assertEquals(9.81, points.last().accelerationZOrigin, 1e-3)
    }

    @Test
    fun tripLongerThanTheLimitIsCutAndGoesOnInNewTrack() {
        startTrip()
        // One fix more than the limit makes the trip get cut.
        drive(10f, MAX_SAMPLES_IN_TRACK + 1)
        android.settle(advanceMs = 600) // the cut trip is closed and the tracker started again
        assertTrue(android.isRunning(TrackService::class.java))
        drive(10f, 2)

        val (cut, next) = tracks()
        assertEquals(TrackTable.STATE.STOPPED.value, cut.state)
        assertEquals(StopReasons.StoppedByTrackCutting.value, cut.stopReason)
        // The cut track keeps all 3601 samples, including the one that passed the limit.
        assertEquals(MAX_SAMPLES_IN_TRACK + 1, samples(cut).size)
        assertEquals(StartReasons.RestartAfterTrackCutting.value, next.startReason)
        assertEquals(2, samples(next).size)
    }

    @Test
    fun speedAboveTheLimitForTheTimeoutSendsOneViolation() {
        // The limit is 60 km/h, and a violation needs the speed above it for 10 s.
        settings.setSpeedLimit(60f)
        settings.setSpeedLimitTimeoutMs(10_000L)
        val violations = mutableListOf<SpeedViolation>()
        SpeedViolationsReceiver(app) { violations += it }
        startTrip()

        drive(25f, 2) // 90 km/h, above the day and the night limit
        // Only 5 s pass above the limit, less than the 10 s timeout.
        android.settle(advanceMs = 5_000)
        drive(10f) // back under the limit before the timeout
        android.settle(advanceMs = 10_000)
        // The speed fell back under the limit before 10 s had passed, so nothing was reported.
        assertTrue(violations.isEmpty())

        drive(25f, 3)
        // After three fixes at 25 m/s and 10 more seconds, exactly one violation is expected, at
        // 25 × 3.6 = 90 km/h.
        android.settle(advanceMs = 10_000)
        assertEquals(90f, violations.single().yourSpeed, 0.01f)
        assertEquals(60f, violations.single().speedLimit, 0.01f)
    }

    private companion object {
        const val MAX_SAMPLES_IN_TRACK = 3600 // SdkHandlerQueue's limit
    }
}
