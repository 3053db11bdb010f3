package com.pelnorix.v2.sdk.utils

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipManager {

    /** Writes [files] into the zip [out], each as an entry named by its file name. */
    fun zip(files: Array<File>, out: File) {
        ZipOutputStream(out.outputStream().buffered()).use { zip ->
            files.forEach { file ->
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}
