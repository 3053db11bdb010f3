/*
 * Builds the heartbeat request that reports device, app and SDK state, and converts it to and from
 * JSON with Gson. createHeartbeat gathers settings, battery, network, location, root and app data.
 * It stores a few values as typed HeartbeatRequest fields and the rest as an ordered list of
 * name/value HeartbeatParam entries. Boolean parameters use two encodings: most go through
 * toIntString as "1" or "0", while power saving, SDK started, Bluetooth and HF flags send "true"
 * or "false". Some entries appear only for a matching reason, a known location or a non-empty
 * advertising id.
 */
package com.pelnorix.v2.sdk.utils.model

import android.content.Context

import com.google.gson.Gson
import com.pelnorix.android.tracking.BuildConfig
import com.pelnorix.android.tracking.utils.NetworkTools
import com.pelnorix.android.tracking.utils.Utils
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.model.HeartbeatParam
import com.pelnorix.v2.sdk.server.model.HeartbeatParamEnum
import com.pelnorix.v2.sdk.server.model.HeartbeatReason
import com.pelnorix.v2.sdk.server.model.request.HeartbeatRequest
import com.pelnorix.v2.sdk.services.main.elm.BluetoothUtils
import com.pelnorix.v2.sdk.utils.BatteryUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.DateUtils
import com.pelnorix.v2.sdk.utils.DeviceUtils
import com.pelnorix.v2.sdk.utils.LocationUtils

import java.util.Date

object HeartbeatUtils {

    /**
     * unsentTracksCount is sent twice, as the TRACK_COUNT parameter and as a constructor field of
     * HeartbeatRequest. reason is always added as REASON and also decides whether the
     * SYSTEM_CLOCK_CHANGED flag is included.
     */
    fun createHeartbeat(context: Context, sdkSettings: SdkSettings, reason: String, unsentTracksCount: Int): HeartbeatRequest {
        val advertisingId: String? = sdkSettings.advertisingId
        val mockLocation = sdkSettings.isMockLocation
        val batteryChargePercentage = BatteryUtils.getBatteryLevelInPercentage(context).toDouble()
        val wifiConnection = NetworkTools.hasWifiConnection(context)
        val gpsEnabled = LocationUtils.isGpsEnabled(context)
        val mobileDataConnection = NetworkTools.hasMobileDataConnection(context)
        val networkProviderEnabled = LocationUtils.isNetworkEnabled(context)
        val deviceRooted = DeviceUtils.isDeviceRooted()
        val appName = ContextUtils.getAppName(context, "unknown app")
        val versionName = Utils.getAppVersion(context)
        // Joins name and version with a comma and a space; for example, name "Foo" and version
        // "2.3.1" give "Foo, 2.3.1".
        val application = String.format("%s, %s", appName, versionName)
        val lastLocation = LocationUtils.getLastKnownLocation(context)
        // Both coordinates are null when there is no last known location, and the two location
        // parameters below are then skipped.
        val lastLocationLatitude = lastLocation?.latitude
        val lastLocationLongitude = lastLocation?.longitude
        val deviceOSVersion = ContextUtils.getDeviceOSVersion()
        val deviceModel = ContextUtils.getDeviceName()
        val powerSavingStatus = BatteryUtils.isBatterySavingModeEnabled(context)
        val serverCurrentTime = DateUtils.convertTimeToServerFormat(Date().time)

        val params = mutableListOf<HeartbeatParam>()


        addParamToList(hpe = HeartbeatParamEnum.NETWORK_PROVIDER_ENABLED, value = networkProviderEnabled.toIntString(), list = params)
        addParamToList(hpe = HeartbeatParamEnum.DEVICE_HAS_ROOTED, value = deviceRooted.toIntString(), list = params)
        addParamToList(hpe = HeartbeatParamEnum.HAS_MOCK_LOCATION, value = mockLocation.toIntString(), list = params)
        // Set when either check fires; for example, rooted false and mock location true give "1".
        addParamToList(hpe = HeartbeatParamEnum.JAIL_BROKEN, value = (deviceRooted || mockLocation).toIntString(), list = params)
        // Version name followed by the version code in parentheses, in the form "name(code)".
        val sdkVersion = "${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})"

        addParamToList(hpe = HeartbeatParamEnum.SDK_VERSION, value = sdkVersion, list = params)
        addParamToList(hpe = HeartbeatParamEnum.DEVICE_OS_VERSION, value = deviceOSVersion, list = params)
        addParamToList(hpe = HeartbeatParamEnum.DEVICE_MODEL, value = deviceModel, list = params)
        addParamToList(hpe = HeartbeatParamEnum.APPLICATION, value = application, list = params)
        addParamToList(hpe = HeartbeatParamEnum.BATTERY_CHARGE_STATE, value = BatteryUtils.getBatteryStatus(context), list = params)
        addParamToList(hpe = HeartbeatParamEnum.GPS_PERMISSION_GRANTED, value = ContextUtils.isLocationPermissionsGranted(context).toIntString(), list = params)
        addParamToList(hpe = HeartbeatParamEnum.MOTION_ACTIVITY_AVAILABLE, value = DeviceUtils.hasAccelerometer(context).toIntString(), list = params)
        addParamToList(hpe = HeartbeatParamEnum.GPS_AVAILABLE, value = DeviceUtils.hasGps(context).toIntString(), list = params)
        // Unlike the flags above, this flag and the later toString flags send "true" or "false"
        // rather than "1" or "0".
        addParamToList(hpe = HeartbeatParamEnum.POWER_SAVING_MODE_STATUS, value = powerSavingStatus.toString(), list = params)
        addParamToList(hpe = HeartbeatParamEnum.SDK_SERVICE_STARTED, value = sdkSettings.isSdkEnable.toString(), list = params)
        // Only an exact match with the enum's string value adds this entry. Any other reason
        // leaves the entry out entirely instead of sending false.
        if (reason == HeartbeatReason.SYSTEM_CLOCK_CHANGED.value) {
            addParamToList(hpe = HeartbeatParamEnum.SYSTEM_CLOCK_CHANGED, value = "true", list = params)
        }
        addParamToList(hpe = HeartbeatParamEnum.DEVICE_ID, value = DeviceUtils.getDeviceId(context), list = params)
        addParamToList(hpe = HeartbeatParamEnum.TRACK_COUNT, value = unsentTracksCount.toString(), list = params)
        // The two coordinates are added together or not at all.
        if (lastLocationLatitude != null && lastLocationLongitude != null) {
            addParamToList(hpe = HeartbeatParamEnum.LAST_KNOWN_LATITUDE, value = lastLocationLatitude.toString(), list = params)
            addParamToList(hpe = HeartbeatParamEnum.LAST_KNOWN_LONGITUDE, value = lastLocationLongitude.toString(), list = params)
        }
        // Null or empty ids are left out, so the server never receives a blank ADVERTISING_ID
        // entry.
        if (!advertisingId.isNullOrEmpty()) {
            addParamToList(hpe = HeartbeatParamEnum.ADVERTISING_ID, value = advertisingId, list = params)
        }
        addParamToList(hpe = HeartbeatParamEnum.REASON, value = reason, list = params)
        addParamToList(hpe = HeartbeatParamEnum.IS_BLE_ENABLED, value = BluetoothUtils.isBluetoothEnabled(context).toString(), list = params)
        addParamToList(hpe = HeartbeatParamEnum.IS_HF_ENABLED, value = sdkSettings.isHfFeatureEnabled.toString(), list = params)
        return HeartbeatRequest(
            batteryChargePercentage,
            wifiConnection,
            gpsEnabled,
            mobileDataConnection,
            unsentTracksCount,
            sdkSettings.isRTDEnabled,
            serverCurrentTime,
            params
        )
    }

    /**
     * Uses the enum's string value as the parameter name. A null value is stored as given.
     */
    private fun addParamToList(hpe: HeartbeatParamEnum, value: String?, list: MutableList<HeartbeatParam>) {
        list.add(HeartbeatParam(hpe.value, value))
    }

    private fun Boolean.toIntString(): String {
        return if (this) "1" else "0"
    }

    /**
     * Serializes with HeartbeatRequest as the explicit type and creates a new Gson instance on
     * each call.
     */
    fun toJson(heartbeatRequest: HeartbeatRequest): String {
        return Gson().toJson(heartbeatRequest, HeartbeatRequest::class.java)
    }

    /**
     * Inverse of toJson. Gson throws JsonSyntaxException when the input is malformed JSON.
     */
    fun toRequest(json: String): HeartbeatRequest {
        return Gson().fromJson(json, HeartbeatRequest::class.java)
    }
}
