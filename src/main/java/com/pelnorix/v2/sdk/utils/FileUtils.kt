/*
 * Builds paths under the app's internal files directory and creates directories and text files
 * there. getStoragePath supplies the base path ending in a separator, so the directory getters
 * only append a folder name. createFile first makes sure the directory exists through
 * checkAndCreateDir, then writes the file.
 */
package com.pelnorix.v2.sdk.utils

import android.content.Context

import java.io.File
import java.io.IOException
import java.util.UUID

object FileUtils {

    private val appFolderName = "TrackingApp"
    private val tracksFolderName = "CompressedTracks"
    private val buketsFolderName = "Buckets"
    private val logsFolderName = "Logs"

    fun getStoragePath(context: Context?): String? {
        return context?.filesDir?.let { it.absolutePath + File.separator }
    }

    fun getTracksDir(context: Context): String {
        return getStoragePath(context) + tracksFolderName
    }

    fun getBucketsDir(context: Context): String {
        return getStoragePath(context) + buketsFolderName
    }

    @Throws(IOException::class)
    fun checkAndCreateDir(dir: String): File {
        val file = File(dir)
        if (!file.exists()) {
            // mkdirs also creates missing parent folders. A false result means the directory could
            // not be made, so the method throws instead of returning a File that does not exist.
            if (!file.mkdirs()) {
                throw IOException("Can't create dir, $dir")
            }
        }
        return file
    }

    /**
     * Writes the text to the file
     * @param fileDir Path to file directory
     * @param fileName Output file name (random name if omited)
     * @param text Text to write
     */
    @Throws(IOException::class)
    fun createFile(fileDir: String, fileName: String? = UUID.randomUUID().toString(), text: String = ""): File {
        // writeText replaces any existing file with the same name. With the defaults, a random
        // UUID name and empty text give a new empty file.
        checkAndCreateDir(fileDir).let {
            return File(it, fileName).apply { writeText(text) }
        }
    }
}
