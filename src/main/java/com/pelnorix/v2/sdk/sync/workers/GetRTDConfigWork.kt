package com.pelnorix.v2.sdk.sync.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Daily: queues the RTD configuration fetch (SdkHandlerQueue.putFetchRTDConfig, at most hourly).
 */
internal class GetRTDConfigWork(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val api = initializedApi(applicationContext) ?: return Result.retry()
        api.queue.putFetchRTDConfig()
        return Result.success()
    }
}
