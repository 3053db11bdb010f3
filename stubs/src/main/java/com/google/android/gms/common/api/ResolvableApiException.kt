// Stand-in for Google Play services' ResolvableApiException, written from the SDK's callers
// (GpsPermissionActivity): the resolution opens the system's location settings for a result.
package com.google.android.gms.common.api

import android.app.Activity
import android.content.Intent
import android.provider.Settings

class ResolvableApiException(message: String) : Exception(message) {

    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode)
    }
}
