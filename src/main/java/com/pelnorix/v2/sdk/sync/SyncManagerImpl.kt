/*
 * Schedules SDK uploads and config fetches as WorkManager jobs. Each public method builds a
 * request through a prepare helper, and every helper requires a connected network. The request is
 * then enqueued as unique work named by its tag. Repeat calls replace a pending one-time job but
 * leave an existing periodic job's schedule unchanged. Only periodic requests also carry
 * COMMON_TAG, so cancelAllPeriodicWorks removes them as a group and leaves one-time jobs alone.
 */
package com.pelnorix.v2.sdk.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pelnorix.v2.sdk.sync.workers.GetRTDConfigWork
import com.pelnorix.v2.sdk.sync.workers.SendBucketsWork
import com.pelnorix.v2.sdk.sync.workers.SendLogsWorker
import com.pelnorix.v2.sdk.sync.workers.SendTracksWorker
import com.pelnorix.v2.sdk.sync.workers.StartReasonsFetchingWorker
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.util.concurrent.TimeUnit

private const val TAG = "SyncManager"
private const val COMMON_TAG = "com.pelnorix.v2.sdk.sync.common.tag"
/**
 * Retry step in milliseconds. Under the LINEAR policy, successive failed attempts wait about 10 s,
 * then 20 s, then 30 s.
 */
private const val BACKOFF_DELAY = 10000L

internal class SyncManagerImpl(val appContext: Context) : SyncManager {

    private val workManager: WorkManager = WorkManager.getInstance(appContext.applicationContext)

    /**
     * The delay is in seconds. For example, sendTracks(delay = 30) runs no sooner than 30 s after
     * enqueueing, and only while connected.
     */
    override fun sendTracks(policy: ExistingWorkPolicy, delay: Long) {
        val tag = "com.pelnorix.v2.sdk.sync.workers.upload.tracks"
        val request = prepareOneTimeWorkerRequest(SendTracksWorker::class.java, tag, delay)
        enqueueUniqueOneTimeWork(tag, request, policy)
        SdkLogger.sdkLogger?.info(appContext, ModulesPrefixes.SYNC_MANAGER, TAG, "enqueueUniqueOneTimeWork=sendTracks")
    }

    override fun sendBuckets() {
        val tag = "SendBucketsWork"
        val request = prepareOneTimeWorkerRequest(SendBucketsWork::class.java, tag)
        // Uses the default REPLACE policy, so a second call before the first job runs discards the
        // pending request.
        enqueueUniqueOneTimeWork(tag, request)
        SdkLogger.sdkLogger?.info(appContext, ModulesPrefixes.SYNC_MANAGER, TAG, "enqueueUniqueOneTimeWork=$tag")
    }

    override fun sendLogs() {
        val tag = "com.pelnorix.v2.sdk.sync.workers.upload.logs"
        val request = prepareOneTimeWorkerRequest(SendLogsWorker::class.java, tag)
        enqueueUniqueOneTimeWork(tag, request)
        SdkLogger.sdkLogger?.info(appContext, ModulesPrefixes.SYNC_MANAGER, TAG, "enqueueUniqueOneTimeWork=sendLogs")
    }

    /**
     * Uses the 30-minute default interval and KEEP, so calling this again does not reset an
     * existing schedule.
     */
    override fun sendLogsPeriodically() {
        val tag = "com.pelnorix.v2.sdk.sync.workers.upload.logs.period"
        val request = preparePeriodicWorkerRequest(SendLogsWorker::class.java, tag)
        enqueueUniquePeriodicWork(tag, request)
        SdkLogger.sdkLogger?.info(appContext, ModulesPrefixes.SYNC_MANAGER, TAG, "enqueueUniquePeriodicWork=sendLogsPeriodically")
    }

    /**
     * The three jobs are independent unique works, not a chain, so once connected they may run in
     * any order.
     */
    override fun syncAllDataOneTime() {
        sendLogs()
        sendTracks()
        sendBuckets()
        SdkLogger.sdkLogger?.info(appContext, ModulesPrefixes.SYNC_MANAGER, TAG, "enqueueUniqueOneTimeWork=syncAllDataOneTime")
    }

    /**
     * Cancels every job in this app's WorkManager, not only the ones scheduled here. Callers can
     * wait on the returned Operation.
     */
    override fun cancelAllWorks(): Operation {
        return workManager.cancelAllWork()
    }

    override fun cancelAllPeriodicWorks() {
        workManager.cancelAllWorkByTag(COMMON_TAG)
    }

    override fun cancelWorkByTag(tag: String) {
        workManager.cancelAllWorkByTag(tag)
    }

    /**
     * repeatInterval is in minutes. WorkManager raises any interval below 15 minutes to 15.
     */
    private fun preparePeriodicWorkerRequest(
        workerClass: Class<out ListenableWorker>,
        tag: String,
        repeatInterval: Long = 30L  // 30min
    ): PeriodicWorkRequest {
        // Net
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        return PeriodicWorkRequest.Builder(workerClass, repeatInterval, TimeUnit.MINUTES)
            .addTag(tag)
            .addTag(COMMON_TAG)
            .setConstraints(constraints)
            .build()
    }

    /**
     * Adds linear backoff, so a worker that asks for a retry waits BACKOFF_DELAY times its attempt
     * count. A delay of zero or less adds no initial delay.
     */
    private fun prepareOneTimeWorkerRequest(
        workerClass: Class<out ListenableWorker>,
        tag: String,
        delay: Long = 0
    ): OneTimeWorkRequest {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val builder = OneTimeWorkRequest.Builder(workerClass)
            .addTag(tag)
            .setBackoffCriteria(BackoffPolicy.LINEAR, BACKOFF_DELAY, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)

        if (delay > 0) {
            builder.setInitialDelay(delay, TimeUnit.SECONDS)
        }

        return builder.build()
    }

    /**
     * Passes input data to the worker but sets no backoff or initial delay, so WorkManager's
     * defaults apply.
     */
    private fun prepareOneTimeWorkerRequest(workerClass: Class<out ListenableWorker>, tag: String,
                                            data: Data): OneTimeWorkRequest {
        return OneTimeWorkRequest.Builder(workerClass)
            .addTag(tag)
            .setInputData(data)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
    }

    /**
     * With KEEP, if unique work with this name already exists, the new request is dropped and the
     * existing schedule stays.
     */
    private fun enqueueUniquePeriodicWork(
        tag: String,
        workRequest: PeriodicWorkRequest,
        policy: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.KEEP
    ) {
        workManager.enqueueUniquePeriodicWork(tag, policy, workRequest)
    }

    /**
     * With REPLACE, a pending or running job with the same name is cancelled and this request
     * takes its place.
     */
    private fun enqueueUniqueOneTimeWork(
        tag: String,
        workRequest: OneTimeWorkRequest,
        policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE
    ) {
        workManager.enqueueUniqueWork(tag, policy, workRequest)
    }

    override fun fetchRTDConfigPeriodically() {
        val tag = "GetRTDConfigWork"
        // 1440 minutes is one day, so the config is fetched about once a day while a network is
        // available.
        val request = preparePeriodicWorkerRequest(GetRTDConfigWork::class.java, tag, 1440L)  // day min
        enqueueUniquePeriodicWork(tag, request)
        SdkLogger.sdkLogger?.info(appContext, ModulesPrefixes.SYNC_MANAGER, TAG, "enqueueUniquePeriodicWork=fetchRTDConfigPeriodically")
    }

    override fun fetchStartReasonsPeriodically() {
        val tag = "StartReasonsFetchingWorker"
        val request = preparePeriodicWorkerRequest(StartReasonsFetchingWorker::class.java, tag, 1440L)  // day min
        enqueueUniquePeriodicWork(tag, request)
        SdkLogger.sdkLogger?.info(appContext, ModulesPrefixes.SYNC_MANAGER, TAG, "enqueueUniquePeriodicWork=$tag")
    }
}
