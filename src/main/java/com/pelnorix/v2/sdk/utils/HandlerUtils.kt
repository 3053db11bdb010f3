package com.pelnorix.v2.sdk.utils

import android.os.HandlerThread
import android.os.Looper

object HandlerUtils {

    /**
     * Creates looper with @param[looperName]
     */
    fun createLooper(looperName: String): Looper {
        // getLooper blocks until the started thread has prepared its looper.
        val thread = HandlerThread(looperName)
        thread.start()
        return thread.looper
    }

    /**
     * Quits custom looper, doesn't quits main looper
     */
    fun quitLooper(looper: Looper) {
        // Quitting the main looper throws, so it is skipped.
        if (Looper.getMainLooper() != looper) {
            looper.quit()
        }
    }
}
