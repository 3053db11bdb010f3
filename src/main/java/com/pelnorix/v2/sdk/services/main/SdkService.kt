/*
 * Defines a background Android service that SDK code starts only through an intent carrying
 * ACTION_START_TRACKER and a need-to-start flag, plus an optional force-update flag. onCreate
 * checks the foreground-service permissions and then either builds and creates an
 * SdkServiceController or stops itself. onStartCommand hands each start request to that
 * controller, so the controller must already exist from onCreate. onDestroy either destroys the
 * controller or, if none was ever made, refreshes the SDK notification.
 */
package com.pelnorix.v2.sdk.services.main

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.SdkNotificationUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

class SdkService : Service() {
    companion object {
        const val ACTION_START_TRACKER = "ACTION.START_TRACKER"

        const val ACTION_TRACK_STARTED = "TRACK_STARTED"
        const val EXTRA_TRACK_STARTED_BOOL = "extra.track.started"

        const val EXTRA_FORCE_UPDATE_START_STATUS = "extra.force_update_start_status"
        const val EXTRA_NEED_TO_START_TRACKER = "extra.need_to_start_tracker"

        val tag: String = SdkService::class.java.simpleName

        fun updateTrackerService(
            context: Context,
            needToStart: Boolean,
            forceUpdate: Boolean? = null
        ) {
            SdkLogger.sdkLogger?.info(
                context,
                tag = tag,
                module = ModulesPrefixes.CORE,
                message = "updateTrackerService{needToStart=$needToStart, forceUpdate=$forceUpdate"
            )
            // Logs the request first, then starts the service with the intent built below.
            ContextUtils.startServiceByIntent(
                context = context,
                intent = getStartTrackerIntent(context, needToStart, forceUpdate)
            )
        }

        fun getStartTrackerIntent(
            context: Context,
            needToStart: Boolean,
            forceUpdate: Boolean? = null
        ): Intent {
            return Intent(context, SdkService::class.java).apply {
                action = ACTION_START_TRACKER
                putExtra(EXTRA_NEED_TO_START_TRACKER, needToStart)
                // The extra is added only for a non-null value, so a receiver can tell "not given"
                // apart from an explicit false.
                forceUpdate?.let { update ->
                    putExtra(EXTRA_FORCE_UPDATE_START_STATUS, update)
                }
            }
        }
    }

    /**
     * Returning null means clients cannot bind, so the service runs only through start requests.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Set only in onCreate, and only when the permission check passes; otherwise it stays
     * uninitialized.
     */
    private lateinit var sdkServiceController: SdkServiceController

    override fun onCreate() {
        super.onCreate()
        if (ContextUtils.checkPermissionsForForegroundService(this)) {
            sdkServiceController = SdkServiceController(this)
            sdkServiceController.create()
        } else {
            stopSelf()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This guard is needed because onCreate may have called stopSelf without creating the
        // controller.
        if (::sdkServiceController.isInitialized) {
            sdkServiceController.destroy()
        } else {
            SdkNotificationUtils.createOrUpdateNotification(this)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Permissions are checked again on every start; START_NOT_STICKY asks the system not to
        // recreate the service after it is killed.
        return if (!ContextUtils.checkPermissionsForForegroundService(this)) START_NOT_STICKY else {
            sdkServiceController.onStartCommand(
                intent = intent,
                flags = flags,
                startId = startId
            )
            // When the check passes, the base class's default restart mode is returned after the
            // controller has handled the intent.
            super.onStartCommand(intent, flags, startId)
        }
    }
}
