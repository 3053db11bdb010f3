/*
 * Tests track queries through TrackingApi against a local server and the stage cache. upload sends
 * a straight northward track through RestApi as a zipped sample body, so the server holds tracks
 * without a trip being recorded. The tests then fetch tracks and change the server's stored JSON
 * in place. They check which values are read again from the server and which come from the cached
 * copy.
 */
package com.pelnorix.v2.sdk

import android.app.Application
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.databaseStage.DatabaseStage
import com.pelnorix.v2.sdk.model.databaseStage.dao.StageTrackDao
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.model.Locale
import com.pelnorix.v2.sdk.server.model.sdk.TrackTag
import com.pelnorix.v2.sdk.server.rest.RestApi
import com.pelnorix.v2.sdk.utils.model.TrackUtils
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.roundToInt

/** The server's tracks through TrackingApi and the stage cache, against the local server. */
@RunWith(RobolectricTestRunner::class)
class ServerQueriesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val android = AndroidPart(app)
    private val server = LocalServer()
    private val settings = SdkSettings(app)
    private val api get() = TrackingApi.getInstance()

    init {
        settings.overrideServerFromRemoteConfig = server.start()
        settings.setDeviceId(TOKEN)
        api.initialize(app, Settings())
        android.settle()
    }

    @After
    fun tearDown() = server.stop()

    /** A track of [km] km due north, one point a minute, started [hoursAgo] hours ago, uploaded as the SDK uploads it. */
    private fun upload(uniqueId: Long, km: Int, hoursAgo: Int) {
        // Epoch seconds, hoursAgo hours back: hoursAgo 2 gives now minus 7200.
        val start = System.currentTimeMillis() / 1000 - 3600 * hoursAgo
        // Builds km + 1 points a minute apart, each 1/111.195 degree further north, which is about
        // 1 km. So km 2 gives three points at 0, 60 and 120 s, spanning about 2 km.
        val samples = Array(km + 1) { i ->
            TrackSample(uniqueId = uniqueId, number = i.toLong(), latitude = 50.0 + i / 111.195, longitude = 10.0,
                timestamp = start + 60L * i, tickTimestamp = start + 60L * i, speedKmh = 60.0)
        }
        RestApi(app, settings).sendTrack(TOKEN, TrackUtils.createTrackZipRequestBody(app, samples, emptyArray(), "Test", "Test", emptyList()))
    }

    private fun serverTracks() = server.tracks.getValue(TOKEN)

    @Test
    fun uploadedTracksAreCachedAndFetchedAgainOnlyWhenTheServerDatesThemUpdated() {
        upload(1, 1, hoursAgo = 2)
        upload(2, 2, hoursAgo = 1)
        // The first upload, the 1 km track, is taken as older and the 2 km one as newer.
        val (older, newer) = serverTracks()
        api.addTrackTags(newer["TrackToken"].asString, arrayOf(TrackTag("work", "Purpose", "app")))

        // Tracks come back newest first: 2 km, then 1 km.
        assertEquals(listOf(2, 1), api.getTracks(Locale.EN, 1, 10).map { it.distance.roundToInt() })
        val tokens = serverTracks().map { it["TrackToken"].asString }
        assertEquals(2, StageTrackDao(DatabaseStage(app)).getShortTracksByTrackTokens(tokens, TOKEN).size)

        // Both distances change on the server, but only newer gets a later DateUpdated. The next
        // fetch is therefore expected to give 7 for newer and the cached 1 for older.
        older.addProperty("Distance", 9.0)
        newer.addProperty("Distance", 7.0)
        newer.addProperty("DateUpdated", "2030-01-01T00:00:00+0000")
        val tracks = api.getTracks(Locale.EN, 1, 10)

        assertEquals(listOf(7, 1), tracks.map { it.distance.roundToInt() })
        // The refetched track carries the tag that was added before the first fetch.
        assertEquals(listOf("work"), tracks[0].tags!!.map { it.tag })
    }

    @Test
    fun trackDetailsAreReadFromTheCacheOnceStored() {
        upload(1, 2, hoursAgo = 1)
        val trackToken = api.getTracks(Locale.EN, 1, 10).single().trackId!!
        assertEquals(3, api.getTrackDetails(trackToken, Locale.EN).points!!.size)
        assertTrue(api.shareTrack(trackToken, true))
        assertEquals(3, api.getSharedTrackDetails(trackToken).points!!.size)
        // A change made through the SDK is read back from the server, not from the cache.
        assertTrue(api.changeTrackOrigin(trackToken, "Passenger"))
        assertEquals("Passenger", api.getTrackDetails(trackToken, Locale.EN).originalCode)

        // The test expects nothing to answer at this URL, so the details must come from the cache,
        // with 3 points and 2 km.
        settings.overrideServerFromRemoteConfig = "http://127.0.0.1:1"
        val details = api.getTrackDetails(trackToken, Locale.EN)

        assertEquals(3, details.points!!.size)
        assertEquals(2.0, details.distance, 0.01)
    }

    private companion object {
        const val TOKEN = "device-1"
    }
}
