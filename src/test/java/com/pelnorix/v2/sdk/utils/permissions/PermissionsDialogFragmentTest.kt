/*
 * Shows PermissionsDialogFragment in a bare FragmentActivity and records, in order, each value its
 * PermissionsGrantedListener reports. One test turns GPS on last, after the permissions and
 * battery exemption, and expects a true status and the dialog gone because dismissIfAllGranted is
 * set. The other feeds a background-location result straight to the fragment and expects a
 * refreshed status.
 */
package com.pelnorix.v2.sdk.utils.permissions

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsDialogFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private val statuses = mutableListOf<Boolean>()

    private fun setGps(on: Boolean) {
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(on)
            setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        }
        // Idles the main looper so the fragment's reaction to the change runs before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun show(dismissIfAllGranted: Boolean): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        PermissionsDialogFragment.newInstants("Title", "Desc", dismissIfAllGranted).apply {
            setPermissionsGrantedListener(object : PermissionsDialogFragment.PermissionsGrantedListener {
                override fun onGrantedStatus(allPermsGranted: Boolean) {
                    statuses += allPermsGranted
                }
            })
        }.show(activity.supportFragmentManager, PermissionsDialogFragment.PERMISSION_FRAGMENT_TAG)
        // Idling commits the show transaction, after which the first status has been reported.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun grantAllButGps() {
        // Grants the four permissions and the battery exemption, leaving GPS for each test to set.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    @Test
    fun listenerGetsTheStatusAndTheDialogGoesWhenGpsCompletesIt() {
        setGps(false)
        val activity = show(dismissIfAllGranted = true)
        assertEquals(listOf(false), statuses)

        grantAllButGps()
        setGps(true)

        // The last status is the one checked, since true must follow the false reported at show.
        assertEquals(true, statuses.last())
        // No fragment under the tag means the dialog dismissed itself.
        assertNull(activity.supportFragmentManager.findFragmentByTag(PermissionsDialogFragment.PERMISSION_FRAGMENT_TAG))
    }

    @Test
    fun backgroundLocationGrantRefreshesTheStatus() {
        setGps(true)
        val activity = show(dismissIfAllGranted = false)
        grantAllButGps()
        val dialog = activity.supportFragmentManager.findFragmentByTag(PermissionsDialogFragment.PERMISSION_FRAGMENT_TAG)!!

        // Calls the result callback directly with the background permission granted, as the system
        // would after asking for it.
        dialog.onRequestPermissionsResult(10009, arrayOf(ACCESS_BACKGROUND_LOCATION), intArrayOf(PERMISSION_GRANTED))

        // Exactly two: the false from show and the true from this result, so the grants alone
        // reported nothing.
        assertEquals(listOf(false, true), statuses)
    }
}
