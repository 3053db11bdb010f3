/*
 * Drives the automatic trip logic end to end. Fixes posted through the LocationManager shadow
 * reach the SDK set up by TrackingApi, which decides when TrackService runs, and a LocalServer
 * records what is uploaded. setUp points the SDK at the local server, sets a device id and enables
 * the SDK. It then initializes TrackingApi with the low stop timeout and posts one fix at the
 * origin, so every test begins parked there. Tests let time pass with settle's advanceMs. They
 * read start reasons from SdkCache, and stopped tracks and heartbeats from the server.
 */
package com.pelnorix.v2.sdk.services.main.moving

import android.app.Application
import android.location.Location
import android.location.LocationManager
import com.pelnorix.v2.sdk.AndroidPart
import com.pelnorix.v2.sdk.SdkHandlerQueue.StartReasons
import com.pelnorix.v2.sdk.SdkHandlerQueue.StopReasons
import com.pelnorix.v2.sdk.Settings
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.model.HeartbeatReason
import com.pelnorix.v2.sdk.server.model.start_reasons.Schedule
import com.pelnorix.v2.sdk.services.SdkCache
import com.pelnorix.v2.sdk.services.main.tracking.TrackService
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Trips that start and stop by themselves, from the fixes of the phone. */
@RunWith(RobolectricTestRunner::class)
class MovingControllerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val android = AndroidPart(app)
    private val server = LocalServer()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Rises by five for each fix and sets elapsedRealtimeNanos, so fixes are five seconds apart in
     * elapsed time, while their time field follows the wall clock.
     */
    private var second = 0L

    @Before
    fun setUp() {
        SdkSettings(app).apply {
            // The value server.start() returns becomes the server override, so every upload in
            // these tests goes to the local server.
            overrideServerFromRemoteConfig = server.start()
            setDeviceId(TOKEN)
            isSdkEnable = true
        }
        // Auto start on, the parking geofence 100 m wide, a trip ends after 1 min without a 100 m move.
        TrackingApi.instance.initialize(app, Settings().stopTrackingTimeout(Settings.stopTrackingTimeLow))
        android.settle()
        // This first fix is the point the geofence tests measure from, so fixes at 150 m fall
        // outside the 100 m geofence.
        fix(0.0, 0f) // the parking location
    }

    @After
    fun tearDown() = server.stop()

    /** A fix [north] meters from the parking location, five seconds after the one before. */
    private fun fix(north: Double, speed: Float, advanceMs: Long = 0) {
        second += 5
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.0 + north / 111_195.0
            longitude = 13.4
            this.speed = speed
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = second * 1_000_000_000L
        })
        // Each fix is settled before the next is posted. advanceMs lets time pass after it, which
        // is how the tests reach the 10 s confirmation and the stop timeout.
        android.settle(advanceMs)
    }

    @Test
    fun motionConfirmedByGpsStartsTripAndStandingStillForTheTimeoutStopsIt() {
        fix(6.0, 6f) // moving by activity recognition; GPS confirms after 10 s
        fix(12.0, 6f, advanceMs = 10_000)
        fix(60.0, 6f) // fast and over half the parking radius away, still inside the geofence
        assertTrue(android.isRunning(TrackService::class.java))
        assertEquals(StartReasons.MotionDetected.value, SdkCache.trackStartReason)

        for (north in listOf(120.0, 180.0, 240.0)) fix(north, 12f)
        // The position stays at 240 m with speed 0 while 61 s pass. That is more than the
        // one-minute timeout set in setUp, so the trip should end by GPS timeout.
        fix(240.0, 0f, advanceMs = 61_000)
        // A further 600 ms is settled before the service state and the uploaded track are checked.
        android.settle(advanceMs = 600)

        assertFalse(android.isRunning(TrackService::class.java))
        // getValue fails if the server holds no tracks for TOKEN, and single() demands exactly one
        // track.
        val track = server.tracks.getValue(TOKEN).single()
        assertEquals(StartReasons.MotionDetected.value, track["StartReason"].asString)
        assertEquals(StopReasons.GpsTimeout.value, track["StopReason"].asString)
    }

    @Test
    fun leavingTheParkingGeofenceStartsTrip() {
        fix(150.0, 0f) // no motion seen, but outside the 100 m geofence
        assertTrue(android.isRunning(TrackService::class.java))
        assertEquals(StartReasons.GeofenceDetected.value, SdkCache.trackStartReason)
    }

    @Test
    fun afterATripStoppedByHandLeavingTheGeofenceStartsTheNextOne() {
        val queue = TrackingApi.instance.queue
        // A trip is started and stopped by hand first, so the geofence start below happens after a
        // manual stop.
        queue.putUpdateTracker(true, true, StartReasons.StartTrackingManually.value)
        android.settle()
        queue.putUpdateTracker(false, true, stopReason = StopReasons.StopTrackingManually.value)
        android.settle(advanceMs = 600)
        assertFalse(android.isRunning(TrackService::class.java))

        // A fix at the parking point comes first, then one 150 m away that leaves the geofence.
        fix(0.0, 0f)
        fix(150.0, 0f)
        assertTrue(android.isRunning(TrackService::class.java))
        assertEquals(StartReasons.GeofenceDetected.value, SdkCache.trackStartReason)
    }

    @Test
    fun aStartRefusedByTheScheduleLeavesNoTripToStop() {
        // A schedule with an empty auto map. The test expects it to refuse the automatic start.
        SdkSettings(app).schedule = Schedule(auto = emptyMap(), elm327 = null, manual = null)
        fix(150.0, 0f)
        fix(160.0, 0f)
        assertFalse(android.isRunning(TrackService::class.java))
        // After the refused start the moving state must not be STATE_CHECK_IDLE, and no TRACK_END
        // heartbeat may have been sent.
        assertNotEquals(SdkCache.MovingState.STATE_CHECK_IDLE, SdkCache.movingState)
        // heartbeats[TOKEN] is null when nothing was sent for the device, and orEmpty() treats
        // that as no heartbeats.
        assertFalse(server.heartbeats[TOKEN].orEmpty().any { it.toString().contains(HeartbeatReason.TRACK_END.value) })
    }

    private companion object {
        const val TOKEN = "device-moving"
    }
}
