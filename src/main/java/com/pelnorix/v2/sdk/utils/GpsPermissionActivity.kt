/*
 * Checks whether the device's location settings meet a high-accuracy request and, if they do not,
 * asks the user to change them, then finishes with a result. onCreate starts the check through the
 * Play Services settings client. On success it logs the reported GPS and network-location states
 * and returns RESULT_OK. A resolvable failure opens the system dialog, and onActivityResult turns
 * the user's answer into RESULT_OK or RESULT_CANCELED. Any other failure finishes without setting
 * a result, which the caller receives as canceled by default.
 */
package com.pelnorix.v2.sdk.utils

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.Task
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

internal class GpsPermissionActivity : Activity() {

    private val tag = "GpsPermissionActivity"

    companion object {
        /**
         * Request code for the resolution dialog. onActivityResult reacts only to this code.
         */
        const val GPS_PERMISSION_REQUEST = 10004
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.pelnorix.android.tracking.R.layout.activity_gps_permission)
        requestGpsPermissions()
    }

    private fun requestGpsPermissions() {
        // The settings check is made against this request, so success means the current settings
        // allow 1-second, zero-displacement, high-accuracy updates.
        val locationRequest = LocationRequest.create()
        locationRequest.interval = 1000
        locationRequest.fastestInterval = 1000
        locationRequest.smallestDisplacement = 0.0f
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val client = LocationServices.getSettingsClient(this)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())
        task.addOnFailureListener {
            it.printStackTrace()
            if (it is ResolvableApiException) {
                try {
                    SdkLogger.sdkLogger?.info(this, ModulesPrefixes.PERMISSIONS, tag,  "request gps permission dialog")
                    // Opens the system dialog. Its outcome comes back to onActivityResult with
                    // GPS_PERMISSION_REQUEST.
                    it.startResolutionForResult(
                            this,
                            GPS_PERMISSION_REQUEST
                    )
                } catch (e: IntentSender.SendIntentException) {
                    // The dialog could not be started. Finishing without setResult leaves the
                    // caller with RESULT_CANCELED.
                    finish()
                }
            } else {
                finish()
            }
        }
        task.addOnSuccessListener { locationSettingsResponse ->
            val locationSettingsStates = locationSettingsResponse.locationSettingsStates
            // locationSettingsStates may be null, so each flag is read with a safe call and logged
            // as null in that case.
            val gpsPresent = locationSettingsStates?.isGpsPresent
            val gpsUsable = locationSettingsStates?.isGpsUsable
            val locationNetworkPresent = locationSettingsStates?.isNetworkLocationPresent
            val locationNetworkUsable = locationSettingsStates?.isNetworkLocationUsable
            val state =
                    "gpsPresent=$gpsPresent, gpsUsable=$gpsUsable, networkLocationPresent=$locationNetworkPresent, networkLocationUsable=$locationNetworkUsable"
            SdkLogger.sdkLogger?.info(this, ModulesPrefixes.PERMISSIONS, tag, state)
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code is ignored and does not finish the activity.
        if (requestCode == GPS_PERMISSION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }
}
