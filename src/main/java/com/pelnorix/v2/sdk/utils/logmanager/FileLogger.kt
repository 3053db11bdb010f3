/*
 * Implements Logger by appending text lines to files in a telematics_logs directory under the SDK
 * storage path, while also echoing each message to Logcat. startNewLog names a file after the
 * current time and writes a header of device and environment facts. log starts such a file lazily
 * when none is active, then calls write to append one timestamped line. The shared fields
 * activeLogFileName and enabled are volatile, and the entry points are synchronized on the
 * instance. enableLogger(false) clears the active name, so the first message after re-enabling
 * opens a new file; sendLogFiles passes the log directory and active name to S3PublishUtils.
 */
package com.pelnorix.v2.sdk.utils.logmanager

import android.content.Context
import android.location.Location
import android.text.TextUtils
import android.util.Log

import com.pelnorix.android.tracking.BuildConfig
import com.pelnorix.android.tracking.R
import com.pelnorix.android.tracking.utils.NetworkTools
import com.pelnorix.android.tracking.utils.Utils
import com.pelnorix.v2.sdk.utils.BatteryUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.DateUtils
import com.pelnorix.v2.sdk.utils.DeviceUtils
import com.pelnorix.v2.sdk.utils.FileUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.S3PublishUtils

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Date

/**
 * implementation of [Logger], that use internal files and file descriptor for write logs
 */
class FileLogger : Logger {

    /**
     * Null means no file has been started yet. It is set by startNewLog, cleared by
     * enableLogger(false) and, being public, can also be assigned from outside.
     */
    @Volatile
    var activeLogFileName: String? = null

    @Volatile
    override var enabled: Boolean = true

    /**
     * Messages from these modules pass the gate in log even while logging is disabled.
     */
    private val enabledModules =
        listOf(ModulesPrefixes.ELM, ModulesPrefixes.BLE) // actually enabled modules

    /**
     * enable/disable logging
     *
     * @param enable - if true - logs will be written, false - all logs skipped
     */
    @Synchronized
    override fun enableLogger(enable: Boolean) {
        enabled = enable
        // Dropping the name means the next log call goes through startNewLog rather than appending
        // to the previous file.
        if (!enable) {
            activeLogFileName = null
        }
    }

    /**
     * check is logs enabled
     * @return true if logs are enabled
     */
    @Synchronized
    override fun isLoggerEnabled(): Boolean {
        return enabled
    }

    /**
     * create new log
     * @param context - you cna pass applicationContext here
     */
    @Synchronized
    override fun startNewLog(context: Context) {
        // This returns only when logging is off and enabledModules is empty; enabledModules holds
        // two entries here.
        if (!isLoggerEnabled() && enabledModules.isEmpty()) return

        try {
            // The name is the current time formatted by filenameLogFormatter plus ".txt". It is
            // assigned before any header value is gathered, so it stays set even if a later step
            // throws.
            activeLogFileName =
                "${DateUtils.filenameLogFormatter.format(Date())}.txt"

            // Every header value is collected before the file is opened; an exception here reaches
            // the outer catch, which prints it and leaves no header written.
            val deviceName = Utils.getDeviceName()
            val appName = Utils.getAppName(context, context.getString(R.string.app_name))
            val appVersion = Utils.getAppVersion(context)
            val sdkVersion = BuildConfig.VERSION_NAME
            val osVersion = ContextUtils.getDeviceOSVersion()

            val wifiConnection = NetworkTools.hasWifiConnection(context)
            val gpsEnable = LocationUtils.isGpsEnabled(context)
            val mobileDataConnection = NetworkTools.hasMobileDataConnection(context)
            val networkProviderAllowed = LocationUtils.isNetworkEnabled(context)
            val hasAccelerometer = DeviceUtils.hasAccelerometer(context)
            val hasGps = DeviceUtils.hasGps(context)
            val isRooted = DeviceUtils.isDeviceRooted
            val currentBatteryLevel = BatteryUtils.getBatteryLevelInPercentage(context)
            val currentBatteryStatus = BatteryUtils.getBatteryStatus(context)
            val isLocationPermissionsGranted =
                ContextUtils.isLocationPermissionsGranted(context)
            val lastKnownLocation: Location? =
                LocationUtils.getLastKnownLocation(context)
            val lat = lastKnownLocation?.latitude
            val lon = lastKnownLocation?.longitude

            // The inner catch covers a directory that cannot be created and any write error; both
            // are printed and swallowed, so callers never see a failure.
            try {
                val logDir = checkAndCreateDir(context)
                val logFile = File(logDir, activeLogFileName!!)
                // Append mode means a second start with the same formatted name adds another
                // header to that file rather than replacing it; use closes the writer even on
                // error.
                FileWriter(logFile, true).use { writer ->

                    writer.write("Dev manufacture/model: $deviceName")
                    writer.write("\n")
                    writer.write("App name/id: $appName")
                    writer.write("\n")
                    writer.write("App ver.: $appVersion")
                    writer.write("\n")
                    writer.write("SDK ver.: $sdkVersion")
                    writer.write("\n")
                    writer.write("osVersion ver.: $osVersion")
                    writer.write("\n")
                    writer.write("wifiEnabled: $wifiConnection")
                    writer.write("\n")
                    writer.write("hasGps: $hasGps")
                    writer.write("\n")
                    writer.write("gpsEnabled: $gpsEnable")
                    writer.write("\n")
                    writer.write("mobileDataEnabled: $mobileDataConnection")
                    writer.write("\n")
                    writer.write("networkProviderEnabled: $networkProviderAllowed")
                    writer.write("\n")
                    writer.write("hasAccelerometer: $hasAccelerometer")
                    writer.write("\n")
                    writer.write("isRootDevice: $isRooted")
                    writer.write("\n")
                    writer.write("chargeLevel: $currentBatteryLevel")
                    writer.write("\n")
                    writer.write("chargerStatus: $currentBatteryStatus")
                    writer.write("\n")
                    writer.write("isLocationPermissionsGranted: $isLocationPermissionsGranted")
                    writer.write("\n")
                    // Without a last known location, both values print as "null, null".
                    writer.write("lastKnownLocation lat/lon: $lat, $lon")
                    writer.write("\n")
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * get name of active log
     */
    override val activeLogName: String?
        get() = activeLogFileName

    /**
     * write log message
     *
     * @param context   - just app context
     * @param module    - module prefixes (it used for write logs only for enabled modules)
     * @param source    - tag or class name
     * @param logstring - log message
     * @param loglevel  - one of [LogsLevels]
     */
    @Synchronized
    override fun log(
        context: Context,
        module: ModulesPrefixes,
        source: String?,
        logstring: String,
        loglevel: LogsLevels
    ) {
        // A message is dropped only when logging is off and its module is outside enabledModules.
        // For example, with logging off a BLE message still passes, while one from any other
        // module is skipped.
        if (!isLoggerEnabled() && !enabledModules.contains(module)) return
        if (activeLogFileName != null) {
            write(context, loglevel, module, source, logstring, activeLogFileName!!)
        } else {
            // startNewLog assigns activeLogFileName before anything that can fail, so the write
            // that follows targets the new file.
            startNewLog(context)
            write(context, loglevel, module, source, logstring, activeLogFileName!!)
        }
    }

    /**
     * write log to internal file
     */
    fun write(
        context: Context,
        loglevel: LogsLevels,
        module: ModulesPrefixes,
        source: String?,
        logstring: String,
        filename: String
    ) {
        // A null or empty source gets the fixed [SDK] label, and its Logcat line always uses the
        // error level under the tag "[SDK]", whatever loglevel is.
        val log: String
        if (TextUtils.isEmpty(source)) {
            Log.e("[SDK]", logstring)
            log = """[${loglevel.prefix}] [${module.prefix}] [SDK] $logstring"""
        } else {
            // The tag joins level prefix, module prefix and source; FATAL, ERROR and EXTERNAL all
            // go to Logcat at error level.
            val tag = "[${loglevel.prefix}] [${module.prefix}] [$source]"
            when (loglevel) {
                LogsLevels.INFO -> Log.i(tag, logstring)
                LogsLevels.DEBUG -> Log.d(tag, logstring)
                LogsLevels.FATAL -> Log.e(tag, logstring)
                LogsLevels.ERROR -> Log.e(tag, logstring)
                LogsLevels.VERBOSE -> Log.v(tag, logstring)
                LogsLevels.WARN -> Log.w(tag, logstring)
                LogsLevels.EXTERNAL -> Log.e(tag, logstring)
                else -> {}
            }

            //e/SCHEDULER: [DEBUG] [LOCATIONSERVICES] [TelematicsScheduler] onReceive intentAction:StartScheduler
            log = """[${loglevel.prefix}] [${module.prefix}] [$source] $logstring"""
        }

        // write is not synchronized itself; calls made through log hold the instance lock. The
        // file is opened and closed for every line, and write errors are printed and swallowed.
        try {
            val logDir = checkAndCreateDir(context)
            val logFile = File(logDir, filename)
            FileWriter(logFile, true).use { writer ->
                writer.write("${DateUtils.shortLogFormatter.format(Date())}: $log")
                writer.write("\n")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * get directory of saved logs
     */
    private fun getLogsDir(context: Context): File {
        // The application context is used so the path is the same whichever context the caller
        // passes in.
        val applicationContext = context.applicationContext
        val rootDir = FileUtils.getStoragePath(applicationContext) + File.separator
        return File(rootDir, "telematics_logs" + File.separator)
    }

    /**
     * create directory if need and return it
     * @param context - just app context
     * @return local dir
     * @throws IOException -
     */
    private fun checkAndCreateDir(context: Context): File {
        val dir = getLogsDir(context)
        if (!dir.exists()) {
            // mkdirs returning false becomes an IOException; both callers catch it and skip that
            // write.
            if (!dir.mkdirs()) {
                throw IOException("Can't create dir, $dir")
            }
        }
        return dir
    }

    override fun sendLogFiles(context: Context, deviceId: String) {
        // This passes the whole logs directory along with the current active file name, read
        // without taking the instance lock.
        S3PublishUtils.sendFiles(context, getLogsDir(context), deviceId, activeLogFileName)
    }
}
