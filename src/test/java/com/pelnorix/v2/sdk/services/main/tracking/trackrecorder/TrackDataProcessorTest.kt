/*
 * Calls TrackDataProcessor directly, without services. fix() turns a synthetic Location and
 * acceleration into an input model, runs proceed and createSample as the recorder does, and
 * returns the sample. hf() feeds high-frequency accelerometer readings through rotateAxis.
 * TrackDataProcessor keeps state between calls, such as track state, events, quantiles and
 * buffers, so setUp clears it and turns accident detection off before each test. The tests expect
 * events and quantiles to be gone once they have been taken.
 */
package com.pelnorix.v2.sdk.services.main.tracking.trackrecorder

import android.location.Location
import com.google.gson.JsonParser
import com.pelnorix.android.tracking.data.sensors.models.Vector
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.track.TrackModelAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The driving engine as the recorder and the HF controller use it. */
@RunWith(RobolectricTestRunner::class)
class TrackDataProcessorTest {
    /**
     * Gravity on Z only: a phone lying flat and still.
     */
    private val flat = VectorEvent(0.0, 0.0, 9.81, 0.0)
    private val noGyro = VectorEvent()
    private var lat = 52.0
    /**
     * Counts fixes. Each fix comes one second after the previous one.
     */
    private var second = 0

    @Before
    fun setUp() {
        TrackDataProcessor.clearTrackState()
        TrackDataProcessor.setAccidentDetectionEnabled(false)
    }

    /** One fix a second heading north, moved by its speed, recorded as TrackRecorderController does. */
    private fun fix(speed: Float?, acc: VectorEvent = flat): TrackSample {
        // A fix without speed still moves 10 m, so the processor should derive 10 m/s from the
        // distance.
        lat += (speed ?: 10f) / 111_195.0
        val location = Location("gps").apply {
            time = 1_700_000_000_000L + 1000L * second++
            latitude = lat
            longitude = 13.4
            accuracy = 5f
            bearing = 0f
            speed?.let { this.speed = it }
        }
        val output = TrackDataProcessor.proceed(TrackModelAdapter.toInputModel(location, acc, noGyro), true)
        return TrackDataProcessor.createSample(listOf(output), true, acc, noGyro)
    }

    private fun hf(x: Double, y: Double, z: Double, time: Long) =
        TrackDataProcessor.rotateAxis(Vector(x, y, z), Vector(0.0, 0.0, 0.0), 52.0, 13.4, 15f, 5f, time)

    @Test
    fun samplesFollowTheFixes() {
        val speeds = listOf(0f, 4f, 8f, 12f, 12f)
        val samples = speeds.map { fix(it) }
        // Each sample's km/h is its fix's m/s times 3.6.
        assertEquals(speeds.map { it * 3.6 }, samples.map { it.speedKmh })
        // The fixes moved 0 + 4 + 8 + 12 + 12 = 36 m in total.
        assertEquals(36.0, samples.last().totalMeters, 0.1)
        // The fifth fix is 4 s after the base time. The sample timestamp is in seconds, so the
        // base millis divided by 1000, plus 4.
        assertEquals(1_700_000_004L, samples.last().timestamp)
        // 0 to 4 m/s in one second gives 4 m/s².
        assertEquals(4.0, samples[1].acceleration, 1e-6)
        // A fix without speed takes it from the distance to the one before.
        assertEquals(36.0, fix(null).speedKmh, 0.1)
    }

    @Test
    fun sharpSpeedDropGivesBrakingEventWithItsPoints() {
        listOf(20f, 20f, 20f).forEach { fix(it) }
        // Latitude of the last 20 m/s fix, which is where the braking event must start.
        val before = lat
        fix(12f)
        fix(4f)
        val end = lat
        fix(4f)

        val event = TrackDataProcessor.getEvents()!!.single()
        assertEquals("Braking", event.type)
        assertEquals(before, event.pointStart!!.latitude, 1e-9)
        assertEquals(end, event.pointEnd!!.latitude, 1e-9)
        // 20 m/s is 72 km/h at the start and 4 m/s is 14.4 km/h at the end, two seconds apart. The
        // sharpest drop, 20 to 12, gives -8.
        assertEquals(72.0, event.speedStart, 0.01)
        assertEquals(14.4, event.speedStop, 0.01)
        assertEquals(2.0, event.duration, 1e-9)
        assertEquals(-8.0, event.rangeDirect!!.min, 1e-6)
        assertEquals(72.0, event.rangeSpeed!!.max, 0.01)
        // Taken once: the next read is empty.
        assertTrue(TrackDataProcessor.getEvents()!!.isEmpty())
    }

    @Test
    fun sidewaysPhoneReportsTheCarAccelerationAsDirect() {
        // Upright in a holder: up is the phone's y axis and forward its -x axis.
        val upright = VectorEvent(0.0, 9.81, 0.0, 0.0)
        // Six standstill fixes with the phone upright come before the car starts to speed up.
        repeat(6) { fix(0f, upright) }
        var speed = 0f
        // Speed rises by 2 m/s each second over eight fixes while the phone reads -2 on X, which
        // is forward per the comment above.
        val samples = List(8) { speed += 2f; fix(speed, VectorEvent(-2.0, 9.81, 0.0, 0.0)) }

        val last = samples.last()
        assertTrue(last.isEstablishedIndexA && last.isEstablishedIndexB)
        // In the car frame the 2 m/s² gain appears as +2 on X, while the Origin field keeps the
        // phone's raw -2.
        assertEquals(2.0, last.accelerationX, 1e-6)
        assertEquals(0.0, last.accelerationY, 1e-6)
        assertEquals(0.0, last.accelerationZ, 1e-6)
        assertEquals(-2.0, last.accelerationXOrigin, 1e-9)
    }

    @Test
    fun hfQuantilesGoIntoTheSample() {
        (1..21).forEach { hf(0.0, 0.0, 9.81, it * 16L) }
        val quantile = TrackDataProcessor.getQuantile()
        assertEquals(3, quantile.size)
        assertEquals(0.0, quantile[2].median, 1e-9)

        val output = TrackDataProcessor.proceed(TrackModelAdapter.toInputModel(Location("gps"), flat, noGyro), true)
        val sample = TrackDataProcessor.createSample(listOf(output), true, flat, noGyro, quantile)
        val json = JsonParser.parseString(sample.quantile).asJsonObject
        // Three quantile entries are expected, keyed Direct, Lateral and Vertical.
        assertEquals(setOf("Direct", "Lateral", "Vertical"), json.keySet())
        assertTrue(TrackDataProcessor.getQuantile().isEmpty())
    }

    @Test
    fun strongImpactGivesBufferOnlyWithAccidentDetection() {
        fun crash(): Boolean {
            var time = 1_000L
            // 100 quiet readings, one spike of 60 on X, then 299 more. That gives 100 readings
            // before the spike and 300 from the spike on.
            repeat(100) { hf(0.0, 0.0, 9.81, time); time += 16 }
            hf(60.0, 0.0, 9.81, time)
            repeat(299) { time += 16; hf(0.0, 0.0, 9.81, time) }
            return TrackDataProcessor.checkBuffers()
        }

        assertFalse(crash())
        assertTrue(TrackDataProcessor.getEvents()!!.isEmpty())

        TrackDataProcessor.clearTrackState()
        TrackDataProcessor.setAccidentDetectionEnabled(true)
        assertTrue(crash())
        val raw = TrackDataProcessor.getBuffer().hFAccidentRaw
        assertEquals(100, raw.rawSampleBefore.size)
        assertEquals(300, raw.rawSampleAfter.size)
        assertEquals(60.0, raw.rawSampleAfter.first().accX, 1e-9)
        // The buffer starts at the spike's time: 1000 + 100 × 16 = 2600 ms.
        assertEquals(1_000L + 100 * 16, raw.timeStart)
        // Once taken, the buffer is not reported again, and the accident shows up as a single
        // event.
        assertFalse(TrackDataProcessor.checkBuffers())
        assertEquals("Accident", TrackDataProcessor.getEvents()!!.single().type)
    }
}
