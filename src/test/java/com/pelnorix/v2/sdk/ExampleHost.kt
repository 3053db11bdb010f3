/*
 * Runs a host app's whole use of the SDK as one Robolectric test that prints what happens rather
 * than asserting it. A local server is started and its URL stored as the SDK's server override. A
 * receiver is registered for the action that the tracking-events intent setting carries, and the
 * SDK is initialized, given a device id and enabled. A trip is then started through the queue, fed
 * ten simulated GPS fixes and stopped, with a settle call on the Android helper after each step.
 * Along the way it prints the local rows and the server's received tracks and heartbeats.
 */
package com.pelnorix.v2.sdk

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.v2.sdk.SdkHandlerQueue.StartReasons
import com.pelnorix.v2.sdk.SdkHandlerQueue.StopReasons
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.dao.TrackDao
import com.pelnorix.v2.sdk.model.database.dao.TrackSamplesDao
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.utils.ContextUtils
import localserver.LocalServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: what a host app does with the SDK, under Robolectric against the local server. It
 * initializes the SDK, sets the device token, enables it, records a trip by hand from posted fixes,
 * stops it and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    /** The host's receiver of the SDK's tracking events. */
    class HostEvents : TrackingEventsReceiver() {
        /**
         * Each callback only prints, so the output shows which SDK events reached the host and in
         * what order.
         */
        override fun onLocationChanged(context: Context, location: Location) = println("host: location ${location.latitude}, ${location.longitude}")
        override fun onStartTracking(context: Context) = println("host: trip started")
        override fun onStopTracking(context: Context) = println("host: trip stopped")
        override fun onSpeedViolation(context: Context, violation: SpeedViolation) = println("host: $violation")
        override fun onNewEvents(context: Context, events: Array<Event>) = println("host: ${events.size} events")
        override fun onSdkDeprecated(context: Context) = println("host: SDK deprecated")
    }

    @Test
    fun run() {
        val app: Application = RuntimeEnvironment.getApplication()
        val android = AndroidPart(app)
        val server = LocalServer()
        val settings = SdkSettings(app)
        settings.overrideServerFromRemoteConfig = server.start()
        println("local server at ${server.baseUrl}")

        // The filter action and the stored intent's action are the same string. The intent is
        // bound to this app's package, so only receivers in this app get the events.
        ContextUtils.registerReceiver(app, HostEvents(), IntentFilter("example.host.TRACKING_EVENTS"))
        settings.trackingEventsIntent = Intent("example.host.TRACKING_EVENTS").setPackage(app.packageName)
        val api = TrackingApi.getInstance()
        api.initialize(app, Settings().autoStartOn(false))
        settings.setDeviceId("example-device")
        api.setEnableSdk(true)
        android.settle()

        api.queue.putUpdateTracker(true, true, StartReasons.StartTrackingManually.value)
        android.settle()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        for (second in 1..10) {
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Each fix moves 1e-4 degree north, about 11 m, so ten fixes run from 52.5201 to
                // 52.5210 at a steady 11 m/s.
                latitude = 52.52 + second * 1e-4
                longitude = 13.40
                speed = 11f
                accuracy = 5f
                time = System.currentTimeMillis()
                // elapsedRealtimeNanos rises by one second per fix, so the fixes are one second
                // apart on the monotonic clock.
                elapsedRealtimeNanos = second * 1_000_000_000L
            })
            android.settle()
        }
        val database = Database(app)
        // Rows are printed while the trip is still open, before the stop.
        TrackDao(database).selectAllUnsentTracks().forEach {
            println("row: track ${it.trackId}, ${TrackSamplesDao(database).selectSamplesByTrackId(it.trackId.toLong()).size} samples, ${it.startReason}")
        }

        api.queue.putUpdateTracker(false, true, stopReason = StopReasons.StopTrackingManually.value)
        android.settle(advanceMs = 600)
        // These counts are printed after the stop, to compare with the rows printed while the trip
        // ran.
        println("rows left: ${TrackDao(database).selectAllUnsentTracks().size} unsent tracks, ${TrackSamplesDao(database).count()} samples")
        server.tracks.forEach { (token, tracks) ->
            tracks.forEach { println("server: $token uploaded ${it["Points"].asJsonArray.size()} points, ${it["StartReason"]} -> ${it["StopReason"]}") }
        }
        server.heartbeats.forEach { (token, list) -> println("server: $token sent ${list.size} heartbeats") }
        server.stop()
    }
}
