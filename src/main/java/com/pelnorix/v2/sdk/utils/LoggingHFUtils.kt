/*
 * Manages a folder of log files under the app's files directory and offers them for sharing.
 * getLogsDir works out the folder from the application context on every call. startNewLog and
 * stopLog only set or clear a file name held in this object, and all callers share that name.
 * getSharableIntent turns every file in the folder into a content URI, wraps them in a multi-file
 * send chooser and grants access to each app that can handle it. clearHfLogs deletes the folder
 * and everything in it.
 */
package com.pelnorix.v2.sdk.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri

import androidx.core.content.FileProvider

import com.pelnorix.android.tracking.utils.Utils

import java.io.File
import java.io.IOException
import java.util.ArrayList

internal object LoggingHFUtils {

    /**
     * An empty value means no log has been started. startNewLog replaces it and stopLog resets it.
     */
    private var logFileName = ""

    fun getLogsDir(context: Context): File {
        val applicationContext = context.applicationContext
        return File(
            FileUtils.getStoragePath(applicationContext) + File.separator,
            "HF_logs" + File.separator
        )
    }

    /**
     * Method for creating a logs file path
     *
     * @param version
     */
    fun startNewLog(version: String) {
        val timestamp = System.currentTimeMillis()
        val dateString: String = DateUtils.format(timestamp, DateUtils.logsDateFormat)
        // Example: device name "Device A" and version "1.2" give "Device_A_1.2_start_" followed by
        // the date, with every space turned into an underscore, including any in the date.
        logFileName = ("${Utils.getDeviceName()}_${version}_start_$dateString")
            .replace(" ", "_")
    }

    fun stopLog() {
        logFileName = ""
    }

    @Throws(IOException::class)
    private fun checkAndCreateDir(context: Context): File {
        val dir = getLogsDir(context)
        if (!dir.exists()) {
            // mkdirs also creates parent folders. If it fails, the method throws, so callers never
            // get a File for a folder that does not exist.
            if (!dir.mkdirs()) {
                throw IOException("Can't create dir, $dir")
            }
        }

        return dir
    }

    /**
     * Used to create sharing intents for obtaining location logs
     *
     * @param context
     * @return sharing intent or null
     */
    fun getSharableIntent(context: Context): Intent? {
        // listFiles returns null when the folder is missing or cannot be read, and then the whole
        // result is null. An empty folder still gives a chooser with no streams.
        return getLogsDir(context).listFiles()?.let {
            val files = ArrayList<Uri>(it.size)
            for (file in it) {
                // Needs a FileProvider registered under this authority with paths that cover the
                // logs folder. Otherwise getUriForFile throws IllegalArgumentException.
                val uri: Uri = FileProvider.getUriForFile(
                    context,
                    "com.pelnorix.sdk_tracking_android.trackingprovider",
                    file
                )
                files.add(uri)
            }
            val intent = Intent()
            intent.action = Intent.ACTION_SEND_MULTIPLE
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.type = "text/*"

            val chooserIntent = Intent.createChooser(intent, "Share")
            // Flags on the chooser's inner intent may not reach the app the user picks. So every
            // package that can resolve the chooser is granted read and write access to each URI
            // directly.
            val resInfoList: MutableList<ResolveInfo> =
                context.packageManager.queryIntentActivities(
                    chooserIntent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )
            for (resolveInfo in resInfoList) {
                val packageName: String = resolveInfo.activityInfo.packageName
                for (uri in files) {
                    context.grantUriPermission(
                        packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                }
            }
            chooserIntent
        }
    }

    /**
     * Delete HF logs dir recursively
     */
    fun clearHfLogs(context: Context): Boolean {
        // Returns false if any file in the tree could not be deleted.
        return getLogsDir(context).deleteRecursively()
    }

    fun write(context: Context, str: String) {
        // Do nothing
    }
}
