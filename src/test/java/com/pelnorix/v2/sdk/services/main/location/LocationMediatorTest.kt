/*
 * Checks that LocationMediator passes simulated GPS fixes to its listeners only while it is
 * started or tracking is on, and that it fills in a missing speed from the distance to the
 * previous fix. setUp grants fine location, initializes the mediator with fresh settings and
 * registers a listener that collects every fix into received. Each post() feeds one fix through
 * Robolectric's LocationManager shadow and then drains the loopers, so received is up to date when
 * a test asserts on it.
 */
package com.pelnorix.v2.sdk.services.main.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LocationMediatorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private val received = mutableListOf<Location>()
    /**
     * Counts the posted fixes. It sets latitude, time and elapsed realtime, so each fix comes one
     * second after the one before.
     */
    private var second = 0L

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        LocationMediator.initialize(app, SdkSettings(app))
        LocationMediator.addListener { received += it }
    }

    /** A fix [meters] north of the last one, one second later; [speed] null means none given. */
    private fun post(meters: Double, speed: Float? = null) {
        second++
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // 111 195 m is taken as one degree of latitude. With meters 10, the second fix sits at
            // 52.0 + 20/111195, which is 10 m north of the first.
            latitude = 52.0 + second * meters / 111_195.0
            longitude = 13.4
            speed?.let { this.speed = it }
            time = 1_700_000_000_000L + second * 1000
            elapsedRealtimeNanos = second * 1_000_000_000L
        })
        // Fixes are delivered through loopers. Idling every live looper runs the pending
        // callbacks, so the listener has them before post() returns.
        ShadowLooper.getAllLoopers().filter { it.thread.isAlive }.forEach { shadowOf(it).idle() }
    }

    @Test
    fun fixesFlowOnlyWhileStartedOrTrackingWithTheirSpeedApproved() {
        post(10.0, 10f)
        // The mediator is neither started nor tracking yet, so this fix is dropped.
        assertEquals(0, received.size)

        LocationMediator.start()
        post(10.0, 10f)
        LocationMediator.handleTracking(true)
        LocationMediator.stop() // a running trip keeps its fixes
        // No speed is passed, so the fix carries no speed of its own.
        post(10.0)

        val approved = received.last() as LocationModel
        assertEquals(10f, approved.speed, 0.1f) // from the 10 m since the fix before
        // rawSpeed keeps what the fix itself reported, which was nothing. speed above is the value
        // the mediator derived.
        assertEquals(0f, approved.rawSpeed)

        LocationMediator.handleTracking(false)
        post(10.0, 10f)
        // Only the two fixes posted while started or tracking arrived. This one comes after stop()
        // and with tracking off, so it is dropped.
        assertEquals(2, received.size)
    }
}
