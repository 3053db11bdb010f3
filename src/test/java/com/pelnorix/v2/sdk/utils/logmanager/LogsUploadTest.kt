/*
 * Sends the SDK's log files through TrackingApi's queue to a LocalServer and inspects the zip
 * stored in its s3Objects. The init block points the SDK at that server, sets the device id that
 * appears in the object key, enables the logger and initializes the API, settling background work
 * before any test runs. One test checks a direct send; the other makes the upload fail, which
 * leaves a zip on disk, and then lets SendLogsWorker deliver the logs.
 */
package com.pelnorix.v2.sdk.utils.logmanager

import android.app.Application
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.pelnorix.v2.sdk.AndroidPart
import com.pelnorix.v2.sdk.Settings
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.sync.workers.SendLogsWorker
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket
import java.util.zip.ZipInputStream

/** Log files zipped and sent to S3 (a Cognito identity first), against the local server. */
@RunWith(RobolectricTestRunner::class)
class LogsUploadTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val android = AndroidPart(app)
    private val server = LocalServer()
    private val settings = SdkSettings(app)
    private val api get() = TrackingApi.getInstance()
    private val logsDir = File(app.filesDir, "telematics_logs")

    init {
        // The value server.start() returns becomes the server override.
        settings.overrideServerFromRemoteConfig = server.start()
        settings.setDeviceId(TOKEN)
        SdkLogger.sdkLogger.enableLogger(true)
        api.initialize(app, Settings())
        android.settle()
    }

    @After
    fun tearDown() = server.stop()

    /** Logs [text], then waits for the next second, so that the send starts a log file of its own. */
    private fun log(text: String) {
        SdkLogger.sdkLogger.info(app, ModulesPrefixes.CORE, "LogsUploadTest", text)
        // Sleeps to the next whole second: at 12.345 s, 1000 - 345 = 655 ms.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000)
    }

    /**
     * Pairs each zip entry name with its text; the sequence ends when nextEntry returns null.
     */
    private fun entries(zip: ByteArray): Map<String, String> = ZipInputStream(zip.inputStream()).let { z ->
        generateSequence { z.nextEntry }.associate { it.name to String(z.readBytes()) }
    }

    private fun onlyActiveFileLeft() = assertEquals(listOf(SdkLogger.sdkLogger.activeLogName), logsDir.list()!!.toList())

    @Test
    fun sentLogsReachS3AsOneZipAndOnlyTheActiveFileStays() {
        log("before the send")
        // Every file present before the send must be in the zip, and nothing else.
        val written = logsDir.list()!!.toSet()
        api.queue.putQueueSendLogs()
        android.settle()

        // single() also fails if more or fewer than one object was stored.
        val (key, zip) = server.s3Objects.entries.single()
        assertTrue(key, key.startsWith("example-logs-bucket/Logs/Android/$TOKEN/") && key.endsWith(".zip"))
        assertEquals(written, entries(zip).keys)
        assertTrue(entries(zip).values.any { it.contains("[INFO] [CORE] [LogsUploadTest] before the send") })
        onlyActiveFileLeft()
    }

    @Test
    fun afterAFailedUploadTheWorkerSendsTheLogs() {
        // A free port is taken from ServerSocket(0) and closed again, so the upload has nothing to
        // connect to and fails.
        settings.overrideServerFromRemoteConfig = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        log("kept by the failed upload")
        api.queue.putQueueSendLogs()
        android.settle()
        // The failed upload keeps its zip among the log files.
        assertTrue(logsDir.list()!!.any { it.endsWith(".zip") })

        settings.overrideServerFromRemoteConfig = server.baseUrl
        // The worker runs directly, outside WorkManager, against the working server again.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<SendLogsWorker>(app).build().doWork())

        val sent = entries(server.s3Objects.values.single())
        // The leftover zip is not packed into the new one; only text logs are.
        assertTrue(sent.keys.toString(), sent.keys.all { it.endsWith(".txt") })
        assertTrue(sent.values.any { it.contains("kept by the failed upload") })
        onlyActiveFileLeft()
    }

    private companion object {
        const val TOKEN = "device-1"
    }
}
