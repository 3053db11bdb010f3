/*
 * Builds the SDK's user-facing notifications: the persistent foreground tracking notification, a
 * Bluetooth notification and a power-saving notification, and cancels the power-saving one. Each
 * builder reads current state, such as settings, permission checks, battery mode or
 * SdkCache.movingState. From that state it picks a status string and a tap intent, then hands
 * these to NotificationUtils together with a fixed ID, channel id and channel name. The three ID
 * constants are distinct, and the power-saving one is also what the removal method cancels by.
 */
package com.pelnorix.v2.sdk.utils

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import com.pelnorix.android.tracking.R
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.services.SdkCache
import com.pelnorix.v2.sdk.services.main.elm.BluetoothUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

object SdkNotificationUtils {

    // foreground service and notification
    const val SDK_FOREGROUND_SERVICE_ID = 123
    /**
     * removePowerSavingNotification cancels by SDK_POWER_SAVING_ID, so that ID must match the one
     * createPowerSavingNotification passes.
     */
    const val SDK_BLUETOOTH_SERVICE_ID = 124
    const val SDK_POWER_SAVING_ID = 125
    /**
     * On Android a channel is keyed by its id, while the name is the label shown to the user, so
     * renaming an id constant leaves the old channel behind under a new one.
     */
    const val sdkChannelId = "Tracker service ID"
    const val sdkChannelName = "Tracker service"
    const val sdkBleChannelId = "Tracker BLE service ID"
    const val sdkBleChannelName = "Tracker BLE service"
    const val sdkPowerModeChannelId = "Power saving state changed service ID"
    const val sdkPowerModeChannelName = "Power saving state changed service"

    /**
     * create foreground notification
     * @param context given [Context]
     * @param autoCancel set auto cancel flag
     * @return [Notification]
     */
    fun createOrUpdateNotification(context: Context, autoCancel: Boolean = false): Notification {

        // The tap intent starts as the host-configured intentForNotification and is replaced below
        // only when a prerequisite check fails; otherwise it stays as configured, even if null.
        val settings = SdkSettings(context)
        var intent: Intent? = settings.intentForNotification
        val isTrackingEnable = settings.isTrackingEnable
        val stopSdkAfterUploadFlag = settings.disableSdkAfterUploadFlag

        val isGpsAvailable = LocationUtils.isGpsAvailable(context)
        val isLocationPermissionsGranted = ContextUtils.isLocationPermissionsGranted(context)
        // ACTIVITY_RECOGNITION and ACCESS_BACKGROUND_LOCATION became runtime permissions only in
        // API 29 (Q), so older devices count them as granted.
        val isActivityRecognitionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextUtils.checkPermissionsGranted(context, Manifest.permission.ACTIVITY_RECOGNITION)
        } else {
            true
        }
        val isBackgroundLocationGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextUtils.checkPermissionsGranted(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            true
        }

        // Only the first failing check chooses the intent, in the order GPS, location, activity
        // recognition, background location. GPS off opens GpsPermissionActivity; each permission
        // gap opens the app settings screen.
        if (!isGpsAvailable) {
            intent = Intent(context, GpsPermissionActivity::class.java)
        } else if (!isLocationPermissionsGranted) {
            intent = ContextUtils.getAppSettingsIntent(context)
        } else if (!isActivityRecognitionGranted) {
            intent = ContextUtils.getAppSettingsIntent(context)
        } else if (!isBackgroundLocationGranted) {
            intent = ContextUtils.getAppSettingsIntent(context)
        }

        val title: String = context.getString(R.string.tracking_notification_title)
        // The first true condition wins, so the status and intent can disagree. For example, with
        // the upload flag set and GPS off, the text is the upload message while the tap still
        // opens the GPS screen. Battery-saving mode likewise outranks disabled tracking.
        val status: String = if (stopSdkAfterUploadFlag) {
            context.getString(R.string.tracking_notification_looking_for_tracks_upload)
        } else if (BatteryUtils.isBatterySavingModeEnabled(context)) {
            context.getString(R.string.tracking_notification_power_saving_enabled)
        } else if (!isTrackingEnable) {
            context.getString(R.string.tracking_notification_tracking_disabled)
        } else if (!isGpsAvailable) {
            context.getString(R.string.tracking_notification_gps_disabled)
        } else if (!isLocationPermissionsGranted) {
            context.getString(R.string.tracking_notification_location_disabled)
        } else if (!isActivityRecognitionGranted) {
            context.getString(R.string.tracking_notification_activity_recognition_disabled)
        } else if (!isBackgroundLocationGranted) {
            context.getString(R.string.tracking_notification_background_location_disabled)
        } else if ((SdkCache.movingState == SdkCache.MovingState.STATE_FIND_PARKING_LOCATION) || (SdkCache.movingState == SdkCache.MovingState.STATE_CHECK_MOVING)) {
            context.getString(R.string.tracking_notification_is_not_work)
        } else if (SdkCache.movingState == SdkCache.MovingState.STATE_CHECK_IDLE) {
            context.getString(R.string.tracking_notification_is_work)
        } else {
            "Unknown state"
        }

        // Unlike the other two builders, this one goes through the foreground variant and passes
        // autoCancel through.
        return NotificationUtils.createOrUpdateForegroundNotification(
            context,
            SDK_FOREGROUND_SERVICE_ID,
            sdkChannelId,
            sdkChannelName,
            title,
            status,
            R.drawable.ic_tracking_sdk_notification,
            intent,
            autoCancel
        )
    }

    /**
     * create notification, that indicates, device don't support bluetooth not enabled
     * @param context given [Context]
     * @return [Notification]
     */
    fun createBluetoothNotification(context: Context): Notification {
        val title: String = context.getString(R.string.tracking_notification_title)
        val status: String = context.getString(R.string.tracking_notification_bluetooth_disabled)
        // This stays null unless the device reports BLE support, an adapter is returned and that
        // adapter is disabled; only then does the tap ask the system to enable Bluetooth.
        var intent: Intent? = null

        val packageManager = context.packageManager
        // A device without the BLE feature is logged as fatal, which is skipped when sdkLogger is
        // null, and the notification is still built, with no tap action.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            SdkLogger.sdkLogger?.fatal(
                context,
                ModulesPrefixes.BLE,
                "SdkNotificationUtils",
                "device don't support BLE, set intent = null"
            )

        } else {

            val bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context)
            // A null adapter also leaves the intent null, yet the same Bluetooth-disabled text is
            // shown.
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled) {
                    intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                }
            }
        }

        // The status text is the Bluetooth-disabled string on every branch; only the intent
        // varies.
        return NotificationUtils.createOrUpdateNotification(
            context,
            SDK_BLUETOOTH_SERVICE_ID,
            sdkBleChannelId,
            sdkBleChannelName,
            title,
            status,
            R.drawable.ic_tracking_sdk_notification,
            intent
        )
    }

    /**
     * create notification, that indicates, power saving mode
     * @param context given [Context]
     * @return [Notification]
     */
    fun createPowerSavingNotification(context: Context): Notification {
        val title: String = context.getString(R.string.tracking_notification_title)
        val status: String = context.getString(R.string.tracking_notification_power_saving_enabled)

        // This notification carries no tap intent.
        return NotificationUtils.createOrUpdateNotification(
            context,
            SDK_POWER_SAVING_ID,
            sdkPowerModeChannelId,
            sdkPowerModeChannelName,
            title,
            status,
            R.drawable.ic_tracking_sdk_notification,
            null
        )
    }

    /**
     * remove power saving notification
     */
    fun removePowerSavingNotification(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(
            SDK_POWER_SAVING_ID
        )
    }
}
