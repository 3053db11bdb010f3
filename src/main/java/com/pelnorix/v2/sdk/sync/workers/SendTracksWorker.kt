package com.pelnorix.v2.sdk.sync.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.database.dao.TrackDao
import com.pelnorix.v2.sdk.utils.SdkBootUtils

/**
 * The SDK as the workers see it: in a process that was restarted for the work, an enabled SDK is
 * brought back through SdkBootUtils first. Null while the SDK stays uninitialized.
 */
internal fun initializedApi(context: Context): TrackingApi? {
    val api = TrackingApi.getInstance()
    if (!api.isInitialized) SdkBootUtils.onBoot(context, false)
    return if (api.isInitialized) api else null
}

/**
 * Uploads the stopped tracks on the worker's thread (SdkHandlerQueue.sendTracks) and asks for a
 * retry while any of them is still stored.
 */
internal class SendTracksWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val api = initializedApi(applicationContext) ?: return Result.retry()
        api.queue.sendTracks()
        return if (TrackDao(api.queue.database).selectStoppedTracks().isEmpty()) Result.success() else Result.retry()
    }
}
