/*
 * Tests trips closed and uploaded, disabling with upload, offline retry through WorkManager,
 * heartbeat replies and the start-reason schedule, all against a local server. The init block
 * stores the server override, device id and enabled flag before any test initializes the SDK. trip
 * drives a whole manual trip: a start through the queue, points queued directly as TrackSample
 * objects, an optional hook, and a stop whose settle also advances 600 ms. Results are read from
 * the server's recorded tracks and heartbeats and from the SDK's own tables.
 */
package com.pelnorix.v2.sdk

import android.app.Application
import android.net.ConnectivityManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonParser
import com.pelnorix.android.tracking.R
import com.pelnorix.v2.sdk.SdkHandlerQueue.StartReasons
import com.pelnorix.v2.sdk.SdkHandlerQueue.StopReasons
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.dao.HeartbeatDao
import com.pelnorix.v2.sdk.model.database.dao.TrackDao
import com.pelnorix.v2.sdk.model.database.dao.TrackSamplesDao
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.model.HeartbeatReason
import com.pelnorix.v2.sdk.services.main.SdkService
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Trips closed and uploaded, heartbeats and the start-reason schedule, against the local server. */
@RunWith(RobolectricTestRunner::class)
class TripUploadTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val android = AndroidPart(app)
    private val server = LocalServer()
    private val settings = SdkSettings(app)
    private val api get() = TrackingApi.getInstance()

    init {
        settings.overrideServerFromRemoteConfig = server.start()
        settings.setDeviceId(TOKEN)
        // These are set before initialize, so each test's initialize sees a token and an enabled
        // SDK.
        settings.isSdkEnable = true
    }

    @After
    fun tearDown() = server.stop()

    /** Starts a trip by hand, records [count] points at 36 km/h through the queue and stops it. */
    private fun trip(count: Int = 3, beforeStop: () -> Unit = {}) {
        api.queue.putUpdateTracker(true, true, StartReasons.StartTrackingManually.value)
        android.settle()
        val now = System.currentTimeMillis() / 1000
        // Each point is 1e-4 degree north of the last and one second later, at 36 km/h. uniqueId
        // is the start second and numbers run from 1, so the default three points are numbered 1
        // to 3.
        repeat(count) {
            api.queue.putQueueNewTrackPoint(TrackSample(latitude = 52.0 + it * 1e-4, longitude = 13.4, accuracy = 5f,
                timestamp = now + it, tickTimestamp = now + it, speedKmh = 36.0, uniqueId = now, number = it + 1L))
        }
        // Runs after the points are queued and before the stop, so a test can act during the trip.
        beforeStop()
        api.queue.putUpdateTracker(false, true, stopReason = StopReasons.StopTrackingManually.value)
        android.settle(advanceMs = 600)
    }

    private fun storedSamples() = TrackSamplesDao(Database(app)).count()

    private fun unsentTracks() = TrackDao(Database(app)).selectAllUnsentTracks()

    @Test
    fun closedTripReachesTheServerAndItsRowsGo() {
        api.initialize(app, Settings())
        android.settle()
        trip()

        val track = server.tracks.getValue(TOKEN).single()
        assertEquals(3, track["Points"].asJsonArray.size())
        assertEquals(StopReasons.StopTrackingManually.value, track["StopReason"].asString)
        // Once uploaded, the track and its samples are gone from the local tables.
        assertTrue(unsentTracks().isEmpty())
        assertEquals(0, storedSamples())
    }

    @Test
    fun disableWithUploadSendsTheTripAndHeartbeatThenDisablesUntilEnabledAgain() {
        api.initialize(app, Settings())
        android.settle()
        // The disable comes while the trip is still open.
        trip { api.disableSdkWithUpload() }

        assertEquals(1, server.tracks.getValue(TOKEN).size)
        // One heartbeat's JSON text carries the DISABLE_SDK_WITH_UPLOAD reason value.
        assertTrue(server.heartbeats.getValue(TOKEN).any { it.toString().contains(HeartbeatReason.DISABLE_SDK_WITH_UPLOAD.value) })
        assertFalse(settings.isSdkEnable)
        assertFalse(android.isRunning(SdkService::class.java))

        // Enabling again is enough for a manual start to track, so the disable lasts only until
        // then.
        api.setEnableSdk(true)
        android.settle()
        api.queue.putUpdateTracker(true, true, StartReasons.StartTrackingManually.value)
        android.settle()
        assertTrue(api.isTracking)
    }

    @Test
    fun offlineTripIsSentByTheWorkerOnceTheNetworkIsBack() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        // The active network is saved before it is cleared, so it can be restored later.
        val online = manager.activeNetworkInfo
        api.initialize(app, Settings())
        android.settle()
        connectivity.setActiveNetworkInfo(null)
        trip()
        // isNullOrEmpty also covers the case where the server has no entry for the token.
        assertTrue(server.tracks[TOKEN].isNullOrEmpty())
        assertEquals(1, unsentTracks().size)

        connectivity.setActiveNetworkInfo(online)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(TRACKS_WORK).get().single()
        // The WorkManager test driver marks the upload work's constraints as met. The test then
        // expects the work to have SUCCEEDED, the track to be on the server and no unsent rows.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state)
        assertEquals(1, server.tracks.getValue(TOKEN).size)
        assertTrue(unsentTracks().isEmpty())
    }

    @Test
    fun heartbeatReplyChangesTheSettingsItNames() {
        // The server's reply for the device is changed in place, so the next heartbeat reply turns
        // tracking off and sets a 600 interval.
        server.config(TOKEN)["Heartbeat"].asJsonObject.apply {
            addProperty("EnableTracking", false)
            addProperty("HeartbeatInterval", 600)
        }
        // With a token and the SDK enabled, the heartbeats controller sends a regular heartbeat at once.
        api.initialize(app, Settings())
        android.settle()

        assertFalse(server.heartbeats.getValue(TOKEN).isEmpty())
        // The heartbeat names the app by its label.
        assertTrue(server.heartbeats.getValue(TOKEN).first().toString().contains("\"${app.getString(R.string.app_name)}, "))
        assertFalse(settings.isTrackingEnable)
        assertEquals(600L, settings.heartbeatInterval)
        // No heartbeat stays queued locally after the reply.
        assertTrue(HeartbeatDao(Database(app)).select().isEmpty())
    }

    @Test
    fun scheduleWithoutManualDaysRefusesManualStart() {
        // Auto allows all of today, from 0 to 1440 minutes, and Manual has no days.
        server.config(TOKEN).add("Schedule", JsonParser.parseString(
            """{"Auto":{"${today()}":{"Allowed":[{"S":0,"F":1440}]}},"ELM327":{},"Manual":{}}"""))
        api.initialize(app, Settings())
        android.settle()
        assertEquals(emptyMap<String, Any>(), settings.schedule!!.manual)

        // Under that schedule a manual start is refused, while a motion start is taken.
        api.queue.putUpdateTracker(true, true, StartReasons.StartTrackingManually.value)
        android.settle()
        assertFalse(api.isTracking)
        api.queue.putUpdateTracker(true, true, StartReasons.MotionDetected.value)
        android.settle()
        assertTrue(api.isTracking)
        assertTrue(android.isRunning(SdkService::class.java))
    }

    /**
     * Today's weekday name in English, such as Monday, in the default time zone, used as the
     * schedule's day key.
     */
    private fun today() = java.util.Calendar.getInstance()
        .getDisplayName(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.LONG, java.util.Locale.US)

    private companion object {
        const val TOKEN = "device-1"
        // The unique work name under which the offline test reads the upload work.
        const val TRACKS_WORK = "com.pelnorix.v2.sdk.sync.workers.upload.tracks"
    }
}
