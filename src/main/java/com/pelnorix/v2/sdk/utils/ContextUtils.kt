/*
 * Wraps Context calls for starting and stopping services, checking permissions, describing the app
 * and device, registering broadcast receivers and building broadcast PendingIntents. Every
 * platform receiver registration goes through the same version switch, adding RECEIVER_EXPORTED on
 * API 34 and up. Registration errors are caught and printed, and the receiver is returned either
 * way, so callers keep it and later pass it to unregisterReceivers, which also swallows errors.
 * Foreground-service starts on O and later depend on checkPermissionsForForegroundService, so a
 * failed check skips the start without any signal to the caller.
 */
package com.pelnorix.v2.sdk.utils

import android.Manifest
import android.app.ActivityManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

internal object ContextUtils {

    val tag = "ContextUtils"
    /**
     * The flags are picked by API level: 34 and up add FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT to
     * FLAG_MUTABLE, 31 to 33 use FLAG_MUTABLE, and older releases have only FLAG_UPDATE_CURRENT.
     */
    val pendingIntentMutableFlags: Int = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT or PendingIntent.FLAG_UPDATE_CURRENT
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else -> PendingIntent.FLAG_UPDATE_CURRENT
    }
    /**
     * Used by both createPendingIntent methods below.
     */
    val pendingIntentImmutableFlags: Int = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    fun startServiceByIntent(context: Context, intent: Intent) {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "startServiceByIntent")

        // On O and later, the foreground start happens only when the permission and location check
        // passes, and otherwise nothing is started. Below O, a plain startService runs with no
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (checkPermissionsForForegroundService(context)) {
                context.startForegroundService(intent)
            }
        } else {
            context.startService(intent)
        }
    }

    fun startService(context: Context, serviceClass: Class<*>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (checkPermissionsForForegroundService(context)) {
                val service = Intent(context, serviceClass)
                context.startForegroundService(service)
            }
        } else {
            val service = Intent(context, serviceClass)
            context.startService(service)
        }
    }

    fun stopService(context: Context, serviceClass: Class<*>) {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "stopService")
        val service = Intent(context, serviceClass)
        context.stopService(service)
    }

    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches on the fully qualified class name, so the same class name in another package
        // would also count.
        manager.getRunningServices(Int.MAX_VALUE).forEach {
            if (serviceClass.name == it.service.className) {
                return true
            }
        }
        return false
    }

    fun isLocationPermissionsGranted(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun getAppVersion(context: Context): String {
        var appVersionNumber = ""
        try {
            appVersionNumber = context.packageManager.getPackageInfo(context.packageName, 0).versionName + "." + context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return appVersionNumber
    }

    fun getAppSettingsIntent(context: Context): Intent {
        val uri = Uri.fromParts("package", context.packageName, null)
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = uri
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    fun getAppName(context: Context, def: String): String {
        val applicationInfo: ApplicationInfo? = try {
            val packageManager = context.applicationContext.packageManager

            val packageName = context.applicationContext.packageName
            packageManager.getApplicationInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        // Returns the app's label when the lookup succeeds, and def only when it throws.
        return if (applicationInfo == null) def else context.applicationContext.packageManager.getApplicationLabel(applicationInfo).toString()
    }

    /**
     * Upper-cases only the first character and leaves the rest as is. Null or empty input gives
     * "".
     */
    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first) + s.substring(1)
        }
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The prefix test is case-sensitive. Manufacturer "Google" with model "Pixel 7" gives
        // "Google Pixel 7", while a model already starting with the manufacturer name is returned
        // alone and capitalized.
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else capitalize(manufacturer) + " " + model
    }

    fun getDeviceOSVersion(): String {
        val builder = StringBuilder()
        builder.append("OS: android : ").append(Build.VERSION.RELEASE)
        var codeName = "UNDEFINE"
        try {
            // Scans every public field of Build.VERSION_CODES by reflection. getInt ignores the
            // Any() receiver because the fields are static.
            val fields = Build.VERSION_CODES::class.java.fields
            for (i in fields.indices) {
                val field = fields[i]
                var fieldName: String? = ""
                var fieldValue = -1
                // A field that cannot be read keeps fieldValue -1, which never matches SDK_INT, so
                // it is skipped.
                try {
                    fieldName = field.name
                    fieldValue = field.getInt(Any())
                } catch (e: IllegalArgumentException) {
                } catch (e: IllegalAccessException) {
                } catch (e: NullPointerException) {
                }
                // Appends a segment for each field whose value equals SDK_INT. On SDK 34 this
                // gives "OS: android : 14 : UPSIDE_DOWN_CAKE : sdk = 34".
                if (fieldValue == Build.VERSION.SDK_INT) {
                    codeName = fieldName!!
                    builder.append(" : ").append(codeName)
                    builder.append(" : ")
                    builder.append("sdk = ").append(fieldValue)
                }
            }
        } catch (e: Throwable) {
        }
        // With no match, the sentinel is appended right after the release with no separator, for
        // example "OS: android : 14UNDEFINE".
        if ("UNDEFINE" == codeName) {
            builder.append(codeName)
        }
        return builder.toString()
    }

    fun registerWifiChangeReceiver(
        context: Context,
        enabledBlock: (isWifiEnabled: Boolean, isWifiConnected: Boolean) -> Unit
    ): BroadcastReceiver {
        // The callback goes to the receiver built by BroadcastUtils. This method only subscribes
        // that receiver to CONNECTIVITY_ACTION.
        val wifiReceiver =
            BroadcastUtils.getWifiReceiver(context, enabledBlock)
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.registerReceiver(
                    wifiReceiver,
                    filter,
                    Context.RECEIVER_EXPORTED
                )
            } else {
                context.registerReceiver(wifiReceiver, filter)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // Returned even when registration threw, so callers can always pass it to
        // unregisterReceivers.
        return wifiReceiver
    }

    fun registerGpsChangeReceiver(
        context: Context,
        enabledBlock: (enabled: Boolean) -> Unit
    ): BroadcastReceiver {
        val gpsReceiver =
            BroadcastUtils.getGpsReceiver(context, enabledBlock)

        val gpsFilter = IntentFilter()
        gpsFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.registerReceiver(
                    gpsReceiver,
                    gpsFilter,
                    Context.RECEIVER_EXPORTED
                )
            } else {
                context.registerReceiver(gpsReceiver, gpsFilter)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return gpsReceiver
    }

    fun registerBluetoothChangeReceiver(
        context: Context,
        enabledBlock: (enabled: Boolean) -> Unit
    ): BroadcastReceiver {
        val bluetoothReceiver = BroadcastUtils.getBluetoothReceiver(context,enabledBlock)
        val btFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.registerReceiver(
                    bluetoothReceiver,
                    btFilter,
                    Context.RECEIVER_EXPORTED
                )
            } else {
                context.registerReceiver(bluetoothReceiver, btFilter)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return bluetoothReceiver
    }

    fun registerChargerConnectedReceiver(context:Context,block: () -> Unit): BroadcastReceiver {
        val chargerConnectedReceiver = BroadcastUtils.getChargerConnectedReceiver(block)
        // Uses the shared registerReceiver helper, so a failure here is only printed.
        registerReceiver(context, chargerConnectedReceiver, IntentFilter(Intent.ACTION_POWER_CONNECTED))
        return chargerConnectedReceiver
    }

    fun registerChargerDisconnectedReceiver(context:Context,block: () -> Unit): BroadcastReceiver {
        val chargerDisconnectedReceiver = BroadcastUtils.getChargerDisconnectedReceiver(block)
        registerReceiver(context, chargerDisconnectedReceiver, IntentFilter(Intent.ACTION_POWER_DISCONNECTED))
        return chargerDisconnectedReceiver
    }

    fun registerPowerSavingStateReceiver(context:Context,block: (Boolean) -> Unit): BroadcastReceiver {
        val powerSavingStateChangedReceiver = BroadcastUtils.getPowerSavingStateChangedReceiver(block)

        registerReceiver(
            context,
            powerSavingStateChangedReceiver,
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        )
        return powerSavingStateChangedReceiver
    }

    /**
     * Each receiver is unregistered on its own, so one that was never registered does not stop the
     * rest.
     */
    fun unregisterReceivers(context:Context, vararg receivers: BroadcastReceiver) {
        receivers.forEach {
            try {
                context.unregisterReceiver(it)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Keeps the input order and length, one (permission, granted) pair per entry. No slot is left
     * null, and an empty vararg gives an empty array.
     */
    fun checkPermissions(context: Context, vararg permissionsStr: String): Array<Pair<String, Boolean>?> {
        val permissions = arrayOfNulls<Pair<String, Boolean>?>(permissionsStr.size)

         for (i in permissionsStr.indices) {
            permissions[i] = Pair(
                permissionsStr[i],
                ContextCompat.checkSelfPermission(
                    context, permissionsStr[i]
                ) == PackageManager.PERMISSION_GRANTED
            )
        }

        return permissions
    }


    /**
     * Stops at the first permission that is not granted. An empty vararg returns true.
     */
    fun checkPermissionsGranted(context: Context, vararg permissionsStr: String): Boolean {
        for (permission in permissionsStr) {
            if(ContextCompat.checkSelfPermission(
                    context, permission
                ) != PackageManager.PERMISSION_GRANTED
            ){
                return false
            }
        }
        return true
    }

    fun sendLocalBroadcast(context: Context, intent: Intent) {
        // sendBroadcastSync runs any matching local receivers on the calling thread before it
        // returns.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
    }

    fun sendBroadcast(context: Context, intent: Intent) {
        context.sendBroadcast(intent)
    }

    fun registerReceiver(context: Context, receiver: BroadcastReceiver, intentFilter: IntentFilter) {
        try {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(receiver, intentFilter)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike its unregister counterpart, this call is not wrapped in a try.
     */
    fun registerLocalReceiver(context: Context, receiver: BroadcastReceiver, intentFilter: IntentFilter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter)
    }

    fun unregisterLocalReceiver(context: Context, receiver: BroadcastReceiver) {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun createPendingIntent(context: Context, receiverClass: Class<*>): PendingIntent {
        val alarmIntent = Intent(context, receiverClass)
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls for the same receiver class
        // resolve to one PendingIntent rather than separate ones.
        return PendingIntent.getBroadcast(
            context,
            0,
            alarmIntent,
            pendingIntentImmutableFlags
        )
    }

    fun createPendingIntentWithAction(context: Context, action: String): PendingIntent {
        // The intent carries only the action, with no component or package, so it is an implicit
        // broadcast.
        val alarmIntent = Intent()
        alarmIntent.action = action
        return PendingIntent.getBroadcast(
            context,
            0,
            alarmIntent,
            pendingIntentImmutableFlags
        )
    }

    fun getTargetAppVersion(context: Context): Int {
        return try {
            val myInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            myInfo.applicationInfo.targetSdkVersion
        } catch (e: PackageManager.NameNotFoundException) {
            // When the package lookup fails, the device's own SDK level stands in for the target
            // SDK.
            Build.VERSION.SDK_INT
        }
    }

    fun checkPermissionsForForegroundService(context: Context): Boolean {
        // Below API 34 the method always returns true. On 34 and up, all four activity and
        // location permissions must be granted and location must be switched on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        ) {
            if (
                checkPermissionsGranted(
                    context,
                    Manifest.permission.ACTIVITY_RECOGNITION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
            ) {
                val locationManager  =  ContextCompat.getSystemService(context, LocationManager::class.java)
                // A missing LocationManager is treated the same as location being turned off.
                if (locationManager ==  null || !locationManager.isLocationEnabled ) {
                    return false
                }
            } else {
                return  false
            }

        }
        return true
    }
}
