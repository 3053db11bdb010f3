package com.pelnorix.v2.sdk.sync.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.pelnorix.android.tracking.data.sensors.models.buffers.RawSample
import com.pelnorix.v2.sdk.model.database.adapters.convert
import com.pelnorix.v2.sdk.model.database.dao.BufferDao
import com.pelnorix.v2.sdk.model.database.dao.RawSamplesDao
import com.pelnorix.v2.sdk.model.database.models.buffers.RawSampleDB
import com.pelnorix.v2.sdk.model.database.models.buffers.SampleSource
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.io.File

/**
 * Uploads each stored HF buffer with its raw samples as JSON (RestApi.sendBuffer) and deletes the
 * rows of the ones sent; asks for a retry while any upload failed.
 */
internal class SendBucketsWork(context: Context, params: WorkerParameters) : Worker(context, params) {
    private val tag = "SendBucketsWork"

    override fun doWork(): Result {
        val api = initializedApi(applicationContext) ?: return Result.retry()
        val token = api.queue.sdkSettings.deviceId
        if (token.isNullOrEmpty()) return Result.retry()
        val bufferDao = BufferDao(api.queue.database)
        val rawSamplesDao = RawSamplesDao(api.queue.database)
        var failed = false
        for (bufferDb in bufferDao.select()) {
            val samples = rawSamplesDao.select(bufferDb.uuid)
            val buffer = bufferDb.convert(
                samples.filter { it.source == SampleSource.BEFORE }.map { it.toRawSample() },
                samples.filter { it.source == SampleSource.AFTER }.map { it.toRawSample() }
            )
            val file = File(applicationContext.cacheDir, "buffer_${bufferDb.uuid}.json")
            try {
                file.writeText(Gson().toJson(buffer))
                api.queue.restApi.sendBuffer(token, file)
                rawSamplesDao.delete(bufferDb.uuid)
                bufferDao.delete(bufferDb.uuid)
                SdkLogger.sdkLogger?.info(applicationContext, ModulesPrefixes.HF, tag, "buffer ${bufferDb.uuid} sent")
            } catch (e: Exception) {
                failed = true
                SdkLogger.sdkLogger?.warn(applicationContext, ModulesPrefixes.HF, tag, "buffer ${bufferDb.uuid} not sent: ${e.message}")
            } finally {
                file.delete()
            }
        }
        return if (failed) Result.retry() else Result.success()
    }

    private fun RawSampleDB.toRawSample() = RawSample(accX, accY, accZ, gpsSpeed, gyroX, gyroY, gyroZ, time, index)
}
