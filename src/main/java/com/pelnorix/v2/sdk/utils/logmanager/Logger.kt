package com.pelnorix.v2.sdk.utils.logmanager

import android.content.Context
import android.util.Log

import com.pelnorix.v2.sdk.TrackingApi

import java.io.IOException
import java.text.ParseException

/**
 * Level methods check the module and its permitted levels, then delegate to log; implementations
 * supply storage, rotation and sending.
 */
interface Logger {

    var enabled: Boolean

    fun isLoggerEnabled(): Boolean

    val activeLogName: String?

    /**
     * Updates the active log file to be saved
     * @param context - Android Context
     */
    fun startNewLog(context: Context)

    /**
     * Sends the log files
     * @param context - Android Context
     * @param deviceId - id of the device the logs belong to
     */
    @Throws(IOException::class, ParseException::class)
    fun sendLogFiles(context: Context, deviceId: String)

    fun enableLogger(enable: Boolean)

    /**
     * Adds a log
     * @param context   - Android context
     * @param module    - module prefix of log
     * @param source    - class, method, etc. from where log was called
     * @param logstring - message of log
     * @param loglevel  - level of log (VERBOSE, INFO)
     */
    fun log(context: Context, module: ModulesPrefixes, source: String?, logstring: String, loglevel: LogsLevels)

    /**
     * Adds a VERBOSE log
     * @param context - Android Context
     * @param message  - message of log
     */
    fun verbose(context: Context, module: ModulesPrefixes, tag: String?, message: String) {
        // Both the module switch and its permitted levels must allow VERBOSE before log is
        // reached; the other level methods use the same two checks.
        if (module.enabled && module.permittedLevels.contains(LogsLevels.VERBOSE)) log(context, module, tag, message, LogsLevels.VERBOSE)
    }

    /**
     * Adds an INFO log
     * @param context  - Android Context
     * @param message  - message of log
     */
    fun info(context: Context, module: ModulesPrefixes, tag: String?, message: String) {
        if (module.enabled && module.permittedLevels.contains(LogsLevels.INFO)) log(context, module, tag, message, LogsLevels.INFO)
    }

    /**
     * Adds a WARN log
     * @param context - Android Context
     * @param message  - message of log
     */
    fun warn(context: Context, module: ModulesPrefixes, tag: String?, message: String) {
        if (module.enabled && module.permittedLevels.contains(LogsLevels.WARN)) log(context, module, tag, message, LogsLevels.WARN)
    }

    /**
     * Adds a DEBUG log
     * @param context - Android Context
     * @param message  - message of log
     */
    fun debug(context: Context, module: ModulesPrefixes, tag: String?, message: String) {
        if (module.enabled && module.permittedLevels.contains(LogsLevels.DEBUG)) log(context, module, tag, message, LogsLevels.DEBUG)
    }

    /**
     * Adds an ERROR log
     * @param context - Android Context
     * @param message  - message of log
     */
    fun error(context: Context, module: ModulesPrefixes, tag: String?, message: String) {
        if (module.enabled && module.permittedLevels.contains(LogsLevels.ERROR)) log(context, module, tag, message, LogsLevels.ERROR)
    }

    /**
     * Adds a FATAL log
     * @param context - Android Context
     * @param message  - message of log
     */
    fun fatal(context: Context, module: ModulesPrefixes, tag: String?, message: String) {
        // The entry is written to the active log before startNewLog switches to a new one.
        if (module.enabled && module.permittedLevels.contains(LogsLevels.FATAL)) {
            log(context, module, tag, message, LogsLevels.FATAL)
        }
        // This runs whether or not the FATAL entry passed the filter, so every fatal call rotates
        // the log and requests a send.
        startNewLog(context)
        // Failures while getting the queue are caught and only reach logcat, so fatal does not
        // throw from this step; startNewLog above is not covered by this catch.
        try {
            TrackingApi.getInstance().queue.putQueueSendLogs(true)
        } catch (e: Exception) {
            Log.e("Logger", "getQueue failed: " + e.message)
        }
    }

    /**
     * Checks an EXTERNAL log; EXTERNAL entries are not written
     * @param context - Android Context
     * @param message  - message of log
     */
    fun external(context: Context, module: ModulesPrefixes, tag: String?, message: String) {
        if (module.enabled) module.permittedLevels.contains(LogsLevels.EXTERNAL)
    }

}
