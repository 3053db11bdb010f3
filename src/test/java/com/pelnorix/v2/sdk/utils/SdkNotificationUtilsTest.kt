/*
 * Checks the text and tap intent of the SDK notifications as the SDK state changes. Each test sets
 * permissions, location, settings or SdkCache state, then has SdkNotificationUtils or SdkService
 * post a notification. It reads the notification back from the NotificationManager shadow by id.
 * tapIntent() takes the Intent saved in the notification's PendingIntent. SdkCache is cleared
 * after each test, since its moving state is shared and would otherwise carry over into the next
 * test.
 */
package com.pelnorix.v2.sdk.utils

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import com.pelnorix.android.tracking.R
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.services.SdkCache
import com.pelnorix.v2.sdk.services.main.SdkService
import com.pelnorix.v2.sdk.services.main.elm.BluetoothUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkNotificationUtilsTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = SdkCache.clearCache()

    /**
     * Switches both the overall location setting and the GPS provider, since the notification
     * checks use them together.
     */
    private fun setGps(on: Boolean) = shadowOf(app.getSystemService(LocationManager::class.java)).run {
        setLocationEnabled(on)
        setProviderEnabled(LocationManager.GPS_PROVIDER, on)
    }

    private fun posted(id: Int): Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * The last Intent saved in the content PendingIntent's shadow is the one a tap would send.
     */
    private fun Notification.tapIntent(): Intent = shadowOf(contentIntent).savedIntents.last()

    private fun foreground(): Notification {
        // Posts or replaces the notification under SDK_FOREGROUND_SERVICE_ID, which is then read
        // back.
        SdkNotificationUtils.createOrUpdateNotification(app)
        return posted(SdkNotificationUtils.SDK_FOREGROUND_SERVICE_ID)
    }

    @Test
    fun serviceWithoutPermissionsLeavesANotificationThatOpensTheAppSettings() {
        setGps(true)
        // No permissions are granted here. Creating and destroying the service must leave a
        // notification telling the user location is disabled.
        Robolectric.buildService(SdkService::class.java).create().destroy()

        val notification = posted(SdkNotificationUtils.SDK_FOREGROUND_SERVICE_ID)
        assertEquals(app.getString(R.string.tracking_notification_location_disabled), notification.text())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, notification.tapIntent().action)
    }

    @Test
    fun statusAndTapFollowTheStateOfTheSdk() {
        // All location and activity permissions are granted, so the text depends only on GPS,
        // moving state and settings.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        val settings = SdkSettings(app)
        settings.setIntentForNotification(Intent("host.OPEN_APP"))
        // With GPS off, the text says so and a tap opens GpsPermissionActivity.
        setGps(false)
        foreground().let {
            assertEquals(app.getString(R.string.tracking_notification_gps_disabled), it.text())
            assertEquals(GpsPermissionActivity::class.java.name, it.tapIntent().component!!.className)
        }

        setGps(true)
        // In the idle state the tap uses the Intent set through setIntentForNotification.
        SdkCache.movingState = SdkCache.MovingState.STATE_CHECK_IDLE
        foreground().let {
            assertEquals(app.getString(R.string.tracking_notification_is_work), it.text())
            assertEquals("host.OPEN_APP", it.tapIntent().action)
        }
        SdkCache.movingState = SdkCache.MovingState.STATE_CHECK_MOVING
        assertEquals(app.getString(R.string.tracking_notification_is_not_work), foreground().text())

        // Tracking disabled gives its own text. Setting disableSdkAfterUploadFlag afterwards must
        // switch the text to the upload one.
        settings.isTrackingEnable = false
        assertEquals(app.getString(R.string.tracking_notification_tracking_disabled), foreground().text())
        settings.disableSdkAfterUploadFlag = true
        assertEquals(app.getString(R.string.tracking_notification_looking_for_tracks_upload), foreground().text())
    }

    @Test
    fun bluetoothOffAlertAsksToTurnBluetoothOn() {
        // The BLE feature is reported so BluetoothUtils can return an adapter, which is then
        // switched off.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothUtils.getBluetoothAdapter(app)!!).setEnabled(false)

        SdkNotificationUtils.createBluetoothNotification(app)

        val notification = posted(SdkNotificationUtils.SDK_BLUETOOTH_SERVICE_ID)
        assertEquals(app.getString(R.string.tracking_notification_bluetooth_disabled), notification.text())
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, notification.tapIntent().action)
    }
}
