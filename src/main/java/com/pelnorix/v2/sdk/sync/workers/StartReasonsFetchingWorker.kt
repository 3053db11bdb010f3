package com.pelnorix.v2.sdk.sync.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Daily: queues the start-reason schedule fetch (SdkHandlerQueue.putFetchStartReasons, at most
 * hourly).
 */
internal class StartReasonsFetchingWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val api = initializedApi(applicationContext) ?: return Result.retry()
        api.queue.putFetchStartReasons()
        return Result.success()
    }
}
