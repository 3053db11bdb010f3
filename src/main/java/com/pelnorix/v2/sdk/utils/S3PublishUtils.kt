/*
 * Packs a directory's finished log files into one zip, uploads it through S3Publisher under
 * bucket/Logs/Android/<deviceId>, and then deletes every file in the tree except the one still
 * being written. zipFile runs first, and a null result means nothing was uploaded or deleted.
 * Exceptions from zipping or uploading propagate before the delete step, so the logs stay on disk.
 */
package com.pelnorix.v2.sdk.utils

import android.content.Context
import android.util.Log
import com.pelnorix.android.tracking.BuildConfig
import com.pelnorix.android.tracking.utils.Utils
import java.io.File
import java.io.FileNotFoundException
import java.io.FilenameFilter
import java.io.IOException
import java.text.ParseException
import java.util.Date

object S3PublishUtils {

    /**
     * Returns false only when there are no log files to zip, and true after upload and cleanup.
     */
    @JvmStatic
    @Throws(IOException::class, ParseException::class)
    fun sendFiles(context: Context, fileDir: File, deviceId: String, activeFileName: String?) : Boolean{
        val file: File = zipFile(context, fileDir, activeFileName) ?: return false
        val IDENTITY_POOL_ID = "us-east-2:00000000-0000-0000-0000-000000000000" // your identity pool id
        val BUCKET_NAME = "example-logs-bucket"
        val FOLDER_NAME = "Logs"
        val SUBFOLDER_NAME1 = "Android"
        // The device id becomes the last key segment, grouping each device's archives together.
        val SUBFOLDER_NAME2 = deviceId

        S3Publisher.publish(context,
            file,
            IDENTITY_POOL_ID,
            BUCKET_NAME,
            FOLDER_NAME,
            SUBFOLDER_NAME1,
            SUBFOLDER_NAME2)

        // This also removes the new zip and any older zips, since they live in fileDir and are not
        // the active file.
        delete(fileDir, activeFileName)

        return true
    }

    /**
     * Recurses into subdirectories and skips any entry named activeFileName at every level. It
     * deletes files only and never the directories themselves. A failed deletion is printed and
     * the walk continues.
     */
    fun delete(f: File, activeFileName: String?){
        if(f.isDirectory) {
            for(c in f.listFiles()!!.toMutableList().filter { it.name != activeFileName }){
                delete(c, activeFileName)
            }
        }
        else {
            try {
                if (!f.delete()) {
                    throw FileNotFoundException("Failed to delete file: $f")
                }
            } catch(e: Throwable){
                e.printStackTrace()
            }
        }
    }

    @Throws(IOException::class, ParseException::class)
    private fun zipFile(context: Context, file: File, activeFileName: String?): File?{
        // skips the log file that is still being written
        val filesList = file.listFiles(FilenameFilter { _, name -> name != activeFileName && !name.endsWith(".zip") })
        val deviceName = Utils.getDeviceName()
        val versionName = Utils.getAppVersion(context)
        val dateTimeFromServerSrc = DateUtils.convertTimeToServerFormat(Date().time)
        val publishPath: File?

        if (filesList?.isNotEmpty() == true) {

            // The fold keeps the file with the smallest parsed timestamp, and the earlier one on
            // ties. For example, logs stamped 10:00 and 09:00 yield the 09:00 file. Every name
            // must parse, or a ParseException escapes.
            val oldestFile = filesList.fold(filesList.first()) { f1, f2 ->
                if (dateTimeFromFile(f1) > dateTimeFromFile(f2)) f2 else f1
            }

            val dateTimeFromServer = if (oldestFile != null) {
                DateUtils.convertTimeToServerFormat(dateTimeFromFile(oldestFile))
            } else dateTimeFromServerSrc

            // The name joins, with spaces: the oldest log's time in server format, the app
            // version, the SDK's BuildConfig version and the device name.
            val zipFileName = "$dateTimeFromServer $versionName ${BuildConfig.VERSION_NAME} $deviceName.zip"
            publishPath = File(file.absolutePath, zipFileName)

            // The archive is written into the log directory itself. This is why the listing above
            // skips .zip names, so old archives are not nested.
            ZipManager.zip(filesList, publishPath)

        } else {
            Log.d("TAG", "filesList is empty")
            publishPath = null
        }

        return publishPath
    }

    @Throws(ParseException::class)
    private fun dateTimeFromFile(file: File): Long {
        // Every ".txt" occurrence is removed. The rest of the name must match
        // filenameLogFormatter.
        return DateUtils.filenameLogFormatter.parse(file.name.replace(".txt", "")).time
    }



}
