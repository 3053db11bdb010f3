package com.pelnorix.v2.sdk.sync.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

/**
 * Sends the archived log files (FileLogger.sendLogFiles) on the worker's thread and asks for a
 * retry when the upload fails.
 */
internal class SendLogsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val api = initializedApi(applicationContext) ?: return Result.retry()
        return try {
            SdkLogger.sdkLogger?.sendLogFiles(applicationContext, api.queue.sdkSettings.deviceId)
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
