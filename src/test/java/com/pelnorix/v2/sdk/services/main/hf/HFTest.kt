/*
 * Robolectric test of high-frequency recording with accident detection. The SDK starts with HF and
 * AD on, a trip is started manually, a location is given, and the shadow accelerometer is fed a
 * short spike. The test waits for the impact buffer and its raw samples in the database, then
 * checks that the next location sends an accident to LocalServer and to the host receiver. After
 * the trip stops, it lets SendBucketsWork run and checks that the buffer is uploaded and deleted
 * locally. Host events arrive through a broadcast receiver registered for HOST_ACTION, whose
 * intent is stored in settings.
 */
package com.pelnorix.v2.sdk.services.main.hf

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonParser
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.v2.sdk.AndroidPart
import com.pelnorix.v2.sdk.SdkHandlerQueue.StartReasons
import com.pelnorix.v2.sdk.SdkHandlerQueue.StopReasons
import com.pelnorix.v2.sdk.Settings
import com.pelnorix.v2.sdk.SpeedViolation
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.TrackingEventsReceiver
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.dao.BufferDao
import com.pelnorix.v2.sdk.model.database.dao.RawSamplesDao
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.utils.ContextUtils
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

/** HF recording: a strong impact during a trip becomes a stored buffer, an accident and NEW_EVENTS. */
@RunWith(RobolectricTestRunner::class)
class HFTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val android = AndroidPart(app)
    private val server = LocalServer()
    private val settings = SdkSettings(app)
    private val api get() = TrackingApi.getInstance()
    private val sensors = app.getSystemService(SensorManager::class.java)
    /**
     * Filled only by HostEvents.onNewEvents.
     */
    private val hostEvents = mutableListOf<Event>()

    /**
     * Every callback except onNewEvents ignores its input.
     */
    inner class HostEvents : TrackingEventsReceiver() {
        override fun onLocationChanged(context: Context, location: Location) = Unit
        override fun onStartTracking(context: Context) = Unit
        override fun onStopTracking(context: Context) = Unit
        override fun onSpeedViolation(context: Context, violation: SpeedViolation) = Unit
        override fun onNewEvents(context: Context, events: Array<Event>) { hostEvents += events }
        override fun onSdkDeprecated(context: Context) = Unit
    }

    init {
        settings.overrideServerFromRemoteConfig = server.start()
        settings.setDeviceId(TOKEN)
        settings.isSdkEnable = true
        ContextUtils.registerReceiver(app, HostEvents(), IntentFilter(HOST_ACTION))
        // The intent is limited to this app's package, so the SDK's broadcast reaches the receiver
        // registered just above.
        settings.trackingEventsIntent = Intent(HOST_ACTION).setPackage(app.packageName)
        // Without these two sensors, getDefaultSensor would find no accelerometer.
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE).forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Each second moves 1e-4 degree north (about 11 m), matching the speed of 11 m/s. Elapsed
     * realtime is taken from the same second.
     */
    private fun fix(second: Long) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52 + second * 1e-4
            longitude = 13.40
            speed = 11f
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = second * 1_000_000_000L
        })
        android.settle()
    }

    /** The accelerometer's reading from now on (m/s²); the HF timer passes it on every 16 ms. */
    private fun accelerometer(x: Float, y: Float, z: Float, holdMs: Long) {
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // The reading stays in place for holdMs of wall-clock time while the timer keeps passing
        // it on.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(x, y, z)).build())
        Thread.sleep(holdMs)
    }

    @Test
    fun strongImpactStoresABufferThatIsUploadedAndSendsTheAccident() {
        api.initialize(app, Settings().autoStartOn(false).hfOn(true).adOn(true))
        android.settle()
        // Starts the trip manually, because autoStartOn(false) starts none.
        api.queue.putUpdateTracker(true, true, StartReasons.StartTrackingManually.value)
        android.settle()
        fix(1)

        // First 300 ms at rest under gravity alone, then 100 ms with 60 m/s² sideways, then back
        // at rest.
        accelerometer(0f, 0f, 9.81f, holdMs = 300)
        accelerometer(0f, 60f, 9.81f, holdMs = 100)
        accelerometer(0f, 0f, 9.81f, holdMs = 0)
        val database = Database(app)
        // The impact buffer is full after 300 more samples (about 5 s).
        repeat(300) { if (BufferDao(database).select().isEmpty()) { Thread.sleep(50); android.settle() } }
        // single() fails unless the impact produced exactly one buffer.
        val buffer = BufferDao(database).select().single()
        assertTrue(RawSamplesDao(database).select(buffer.uuid).isNotEmpty())

        fix(2) // the recorder's next fix reads the new events
        assertEquals("Accident", server.accidents.getValue(TOKEN).single()["Type"].asString)
        assertTrue(hostEvents.any { it.type == "Accident" })

        // Stopping the trip is what queues the upload of buffers.
        api.queue.putUpdateTracker(false, true, stopReason = StopReasons.StopTrackingManually.value)
        android.settle(advanceMs = 600)
        // single() fails unless exactly one job is queued under this name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("SendBucketsWork").get().single()
        // With its constraints met, the WorkManager test driver runs the job.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // The uploaded body is JSON holding the buffer under HFAccidentRaw.
        val sent = JsonParser.parseString(String(server.buffers.getValue(TOKEN).single())).asJsonObject["HFAccidentRaw"].asJsonObject
        assertEquals(buffer.uuid, sent["Id"].asString)
        assertTrue(sent["RawSampleBefore"].asJsonArray.size() > 0 && sent["RawSampleAfter"].asJsonArray.size() > 0)
        // A successful upload removes the buffer and its raw samples from the database.
        assertTrue(BufferDao(database).select().isEmpty())
        assertTrue(RawSamplesDao(database).select(buffer.uuid).isEmpty())
    }

    private companion object {
        const val TOKEN = "device-hf"
        /**
         * The broadcast action that both the host receiver and the stored intent use.
         */
        const val HOST_ACTION = "test.host.TRACKING_EVENTS"
    }
}
