/*
 * Writes tagged debug messages both to logcat and to text files in a logs folder under the app's
 * files directory. write and writeStatic do the same thing; writeStatic is also exposed as a
 * static method for Java callers. Both add the tag as a prefix and pass the line to
 * writeSplitHours. writeSplitHours picks a file name from the current time, creates the folder if
 * needed and appends a timestamped line.
 */
package com.pelnorix.v2.sdk.utils

import android.content.Context
import android.util.Log

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Date

import kotlin.jvm.JvmStatic

internal object LoggingUtils {

    private const val SDK_LOG_TAG = "[Sdk log]"

    fun getLogsDir(context: Context): File {
        val applicationContext = context.applicationContext
        return File(
                FileUtils.getStoragePath(applicationContext) + File.separator,
                "telematics_logs" + File.separator
        )
    }

    @Throws(IOException::class)
    private fun checkAndCreateDir(context: Context): File {
        val dir = getLogsDir(context)
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw IOException("Can't create dir, $dir")
            }
        }
        return dir
    }


    fun write(context: Context, tag: String?, content: String) {
        var newContent = content
        // A null or empty tag falls back to the fixed logcat tag and leaves the file line without
        // a prefix.
        if (tag.isNullOrEmpty()) {
            Log.d(SDK_LOG_TAG, content)
        } else {
            Log.d("[$tag]", content)
            newContent = "[$tag] $content"
        }
        writeSplitHours(context, newContent)
    }

    @JvmStatic
    fun writeStatic(context: Context, tag: String?, content: String) {
        var newContent = content
        if (tag.isNullOrEmpty()) {
            Log.d(SDK_LOG_TAG, content)
        } else {
            Log.d("[$tag]", content)
            newContent = "[$tag] $content"
        }
        writeSplitHours(context, newContent)
    }

    private fun writeSplitHours(context: Context, content: String) {
        try {
            val date = Date()
            // The file name comes from fullFormatter, so a new file starts whenever its formatted
            // value changes. The same Date also stamps the line, so the file name and the line's
            // time agree.
            val fileName: String = DateUtils.fullFormatter.format(date)
            checkAndCreateDir(context).let {
                File(it, "$fileName.txt").apply {
                    // Append mode keeps earlier lines. use closes the writer even if a write
                    // throws.
                    FileWriter(this, true).use { fw ->
                        fw.write(
                                DateUtils.shortLogFormatter.format(date) + ": " + content
                        )
                        fw.write("\n")
                    }
                }
            }
        } catch (e: Throwable) {
            // Any failure, including failure to create the folder, is only printed, so the write
            // methods never throw to their callers.
            e.printStackTrace()
        }
    }
}
