/*
 * Opens GpsPermissionActivity with location switched on or off through the LocationManager shadow
 * and checks the result it returns. With location on, it finishes at once with RESULT_OK. With
 * location off, it starts an activity for result with GPS_PERMISSION_REQUEST and finishes with
 * whatever answer comes back.
 */
package com.pelnorix.v2.sdk.utils

import android.app.Activity
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsPermissionActivityTest {

    private fun open(gpsOn: Boolean): GpsPermissionActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(gpsOn)
            setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn)
        }
        // setup() takes the activity through create, start and resume before the checks run.
        return Robolectric.buildActivity(GpsPermissionActivity::class.java).setup().get()
    }

    @Test
    fun returnsOkAtOnceWhenLocationIsOn() {
        val activity = open(gpsOn = true)

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun asksToTurnLocationOnAndReturnsTheAnswer() {
        val activity = open(gpsOn = false)
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GpsPermissionActivity.GPS_PERMISSION_REQUEST, asked.requestCode)

        // Delivers a refusal to the request, as if the user declined to turn location on.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
