/*
 * Tests enabling and disabling the SDK, its return after a boot broadcast, and the trip events a
 * host receiver hears. works reads WorkManager's unique work by name and keeps only ENQUEUED
 * entries, so cancelled or finished work counts as gone. After each action the test settles the
 * Android helper. It then checks the service, the scheduled work, the stored settings or the
 * events HostReceiver recorded.
 */
package com.pelnorix.v2.sdk

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.v2.sdk.SdkHandlerQueue.StartReasons
import com.pelnorix.v2.sdk.SdkHandlerQueue.StopReasons
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SpeedViolationsReceiver
import com.pelnorix.v2.sdk.services.main.SdkService
import com.pelnorix.v2.sdk.utils.ContextUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Enable and disable, the way back after a reboot, and the host's trip events. */
@RunWith(RobolectricTestRunner::class)
class TrackingApiTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val android = AndroidPart(app)
    /**
     * A getter, so each use reads the current singleton.
     */
    private val api get() = TrackingApi.getInstance()

    /**
     * get() waits on the ListenableFuture for the work list.
     */
    private fun works(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
        .filter { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun enableStartsTheServiceAndSchedulesTheWorksAndDisableStopsThem() {
        api.initialize(app, Settings())
        api.setEnableSdk(true)
        android.settle()
        assertTrue(android.isRunning(SdkService::class.java))
        // Enabling must leave exactly one StartReasonsFetchingWorker enqueued.
        assertEquals(1, works("StartReasonsFetchingWorker").size)

        api.setEnableSdk(false)
        android.settle()
        assertFalse(android.isRunning(SdkService::class.java))
        assertTrue(works("StartReasonsFetchingWorker").isEmpty())
        // Disabling stops the service, drops that work and stores the flag as false.
        assertFalse(SdkSettings(app).isSdkEnable)
    }

    @Test
    fun bootBroadcastBringsAnEnabledSdkBack() {
        // Only the stored flag is set and initialize is never called. The boot broadcast alone
        // must therefore initialize the SDK and start its service and work.
        SdkSettings(app).apply { isSdkEnable = true }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        android.settle()
        assertTrue(api.isInitialized)
        assertTrue(android.isRunning(SdkService::class.java))
        assertEquals(1, works("StartReasonsFetchingWorker").size)
    }

    class HostReceiver : TrackingEventsReceiver() {
        /**
         * Only starts, stops and speed violations are recorded, as short strings.
         */
        val events = mutableListOf<String>()
        override fun onLocationChanged(context: Context, location: Location) {}
        override fun onStartTracking(context: Context) { events += "started" }
        override fun onStopTracking(context: Context) { events += "stopped" }
        override fun onSpeedViolation(context: Context, violation: SpeedViolation) { events += "violation ${violation.yourSpeed}" }
        override fun onNewEvents(context: Context, events: Array<Event>) {}
        override fun onSdkDeprecated(context: Context) {}
    }

    @Test
    fun tripByHandReachesTheHostAsStartedAndStopped() {
        val host = HostReceiver()
        ContextUtils.registerReceiver(app, host, IntentFilter(HOST_ACTION))
        // The stored intent carries the action the receiver was registered for.
        SdkSettings(app).trackingEventsIntent = Intent(HOST_ACTION).setPackage(app.packageName)
        api.initialize(app, Settings())
        api.setEnableSdk(true)
        android.settle()

        api.queue.putUpdateTracker(true, true, StartReasons.StartTrackingManually.value)
        android.settle()
        assertEquals(listOf("started"), host.events)
        // The start event arrives once, and isTracking turns true.
        assertTrue(api.isTracking)
        // What TrackService sends when the speed limit is broken.
        ContextUtils.sendLocalBroadcast(app, Intent(SpeedViolationsReceiver.ACTION_SPEED_VIOLATION)
            .putExtra(SpeedViolationsReceiver.EXTRAS_SPD, 90f))
        android.settle()
        // The 90f extra arrives as yourSpeed and prints as 90.0.
        assertEquals(listOf("started", "violation 90.0"), host.events)

        api.queue.putUpdateTracker(false, true, stopReason = StopReasons.StopTrackingManually.value)
        android.settle()
        assertEquals(listOf("started", "violation 90.0", "stopped"), host.events)
        // After the stop, the SDK reports that no trip runs; the repeated stop below relies on
        // this.
        assertFalse(api.isTracking)
        // A stop while no trip runs changes nothing: the host hears nothing more.
        api.queue.putUpdateTracker(false, true, stopReason = StopReasons.StopTrackingManually.value)
        android.settle()
        assertEquals(listOf("started", "violation 90.0", "stopped"), host.events)
    }

    private companion object {
        const val HOST_ACTION = "host.TRACKING_EVENTS"
    }
}
