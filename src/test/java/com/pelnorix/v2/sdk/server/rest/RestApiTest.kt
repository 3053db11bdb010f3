/*
 * Robolectric tests that drive RestApi over HTTP against a LocalServer whose start() result is
 * stored as overrideServerFromRemoteConfig. The upload helper builds samples and zips them through
 * TrackUtils before sending. Tests then read the data back through the track list, details, tags
 * and mileage calls, turning each response into SDK models with ResponseAdapter. The heartbeat
 * test edits the server's per-token config before sending, and the tag test checks that an error
 * reported inside a response body surfaces as TrackingApiException with the HTTP code and message.
 */
package com.pelnorix.v2.sdk.server.rest

import android.content.Context
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.model.HeartbeatParam
import com.pelnorix.v2.sdk.server.model.HeartbeatParamEnum
import com.pelnorix.v2.sdk.server.model.HeartbeatReason
import com.pelnorix.v2.sdk.server.model.StatisticPeriod
import com.pelnorix.v2.sdk.server.model.adapters.ResponseAdapter
import com.pelnorix.v2.sdk.server.model.adapters.StatisticPeriodAdapter
import com.pelnorix.v2.sdk.server.model.request.HeartbeatRequest
import com.pelnorix.v2.sdk.server.model.response.BaseResult
import com.pelnorix.v2.sdk.server.model.sdk.TrackTag
import com.pelnorix.v2.sdk.server.model.start_reasons.ScheduleInterval
import com.pelnorix.v2.sdk.utils.model.TrackUtils
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** RestApi against the local server, reached through the base-URL override setting. */
@RunWith(RobolectricTestRunner::class)
class RestApiTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = LocalServer()
    /**
     * Every call uses this device token, and the server keys its stored config, tracks and
     * heartbeats by it.
     */
    private val token = "device-1"
    private lateinit var api: RestApi

    @Before
    fun setUp() {
        val settings = SdkSettings(context)
        // The string start returns is used as the base URL for every RestApi request.
        settings.overrideServerFromRemoteConfig = server.start(0)
        api = RestApi(context, settings)
    }

    @After
    fun tearDown() = server.stop()

    /** A track of [km] km due north, one point a minute, zipped by TrackUtils as the SDK sends it. */
    private fun upload(uniqueId: Long, km: Int): BaseResult {
        // Seconds, one hour back, so every point lies in the past.
        val start = System.currentTimeMillis() / 1000 - 3600
        // There are km + 1 points, one a minute, each 1/111.195 degree of latitude apart (about 1
        // km). For example, upload(1, 2) gives 3 points at latitudes 50.0, ≈50.009 and ≈50.018, at
        // start, start+60 and start+120.
        val samples = Array(km + 1) { i ->
            TrackSample(uniqueId = uniqueId, number = i.toLong(), latitude = 50.0 + i / 111.195, longitude = 10.0,
                timestamp = start + 60L * i, tickTimestamp = start + 60L * i, speedKmh = 60.0)
        }
        return api.sendTrack(token, TrackUtils.createTrackZipRequestBody(context, samples, emptyArray(), "Test", "Test", emptyList()))
    }

    /**
     * single() throws unless exactly one track is listed for the token.
     */
    private fun onlyTrackToken() = api.getTracksShortData(token, "en")!!.tracks!!.single().trackToken

    @Test
    fun uploadedTrackIsListedWithItsDetails() {
        assertEquals(200, upload(1, 2).code)
        val trackToken = onlyTrackToken()

        val track = ResponseAdapter.toTracks(api.getTracksByIds(token, "en", listOf(trackToken))!!).single()
        // Traced from upload(1, 2): 2 km north over 120 s, so distance reads in km and duration in
        // minutes.
        assertEquals(2.0, track.distance, 0.01)
        assertEquals(2.0, track.duration, 0.01)
        // The 3 points of a 2 km upload.
        assertEquals(3, ResponseAdapter.toTrackDetails(api.getTrackDetails(token, trackToken, "en")).points!!.size)
    }

    @Test
    fun trackTagsAreAddedReadAndRemoved() {
        upload(1, 1)
        val trackToken = onlyTrackToken()
        // The second tag has no source, so the conversion must accept null.
        val tags = ResponseAdapter.toTrackServerTags(arrayOf(TrackTag("work", "Purpose", "app"), TrackTag("late", "Mark", null)))

        api.addTrackTags(token, trackToken, tags)
        // Only the first tag is removed, so "late" must be the only one read back.
        api.removeTrackTags(token, trackToken, arrayOf(tags[0]))

        assertEquals(listOf("late"), ResponseAdapter.toTrackTags(api.getTrackTags(token, trackToken).tags).map { it.tag })
    }

    @Test
    fun mileageStatisticsAddUpTheUploadedTracks() {
        upload(1, 1)
        upload(2, 2)

        // Tracks of 1 km and 2 km fall in the two-week period. Both were uploaded together, so
        // they share one diagram entry of 3 km.
        val mileage = ResponseAdapter.toMileageDetails(api.getMileageDetails(token, StatisticPeriodAdapter.toServerName(StatisticPeriod.TWO_WEEKS)))

        assertEquals(3f, mileage.mileageSummary, 0.01f)
        assertEquals(3.0, mileage.mileageDiagram!!.single().value, 0.01)
    }

    @Test
    fun heartbeatIsStoredAndAnsweredWithTheDeviceSettingsAsIsTheSchedule() {
        // Turning tracking off in the token's config shows that the reply's enableTracking comes
        // from the server and not from a default.
        server.config(token)["Heartbeat"].asJsonObject.addProperty("EnableTracking", false)
        val reason = HeartbeatParam(HeartbeatParamEnum.REASON.value, HeartbeatReason.REGULAR.value)

        val reply = api.sendHeartbeats(token, HeartbeatRequest(params = listOf(reason)))

        assertEquals(false, reply.enableTracking)
        // The server keeps each heartbeat body. The first parameter's Value is
        // HeartbeatReason.REGULAR's value.
        assertEquals("Regular", server.heartbeats[token]!!.single()["Params"].asJsonArray[0].asJsonObject["Value"].asString)
        val schedule = api.getSchedule(token)
        // No schedule was configured, so the default comes back. On Monday it allows minutes 0 to
        // 1440, the whole day.
        assertEquals(true, schedule.isDefault)
        assertEquals(listOf(ScheduleInterval(finish = 1440, start = 0)), schedule.schedule!!.auto!!["Monday"]!!.allowed)
    }

    @Test
    fun tagActivatedInTheFutureFailsWithTheCodeInsideTheBody() {
        val error = assertThrows(TrackingApiException::class.java) {
            // The activation time is one hour ahead.
            api.addTag(token, "night", "Shift", null, System.currentTimeMillis() + 3_600_000)
        }

        assertEquals(400, error.httpCode)
        assertEquals("Tag activation time is in future", error.message)
    }
}
