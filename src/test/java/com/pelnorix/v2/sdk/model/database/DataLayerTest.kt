/*
 * Exercises the SDK's local stores through their DAOs. The main Database holds tracks, samples,
 * events, last known points, heartbeats, tag transactions, buffers and raw samples; RTDDatabase
 * holds queued points; and DatabaseStage holds cached server tracks. Each test opens a store on
 * the Robolectric application context, writes rows, reads them back and deletes them, checking the
 * counts and flags the DAO calls return. The last test builds older schema versions with DbHelper
 * and then opens Database on the same file, checking that the upgrade keeps rows and adds the
 * later columns.
 */
package com.pelnorix.v2.sdk.model.database

import android.content.Context
import com.pelnorix.android.tracking.data.sensors.models.buffers.Buffer
import com.pelnorix.android.tracking.data.sensors.models.buffers.HFAccidentRaw
import com.pelnorix.android.tracking.data.sensors.models.buffers.RawSample
import com.pelnorix.v2.sdk.model.database.adapters.TagTransactionsAdapter
import com.pelnorix.v2.sdk.model.database.adapters.convert
import com.pelnorix.v2.sdk.model.database.dao.BufferDao
import com.pelnorix.v2.sdk.model.database.dao.HeartbeatDao
import com.pelnorix.v2.sdk.model.database.dao.LastKnownPointDao
import com.pelnorix.v2.sdk.model.database.dao.RawSamplesDao
import com.pelnorix.v2.sdk.model.database.dao.TagTransactionsDao
import com.pelnorix.v2.sdk.model.database.dao.TrackDao
import com.pelnorix.v2.sdk.model.database.dao.TrackEventsDao
import com.pelnorix.v2.sdk.model.database.dao.TrackSamplesDao
import com.pelnorix.v2.sdk.model.database.models.Heartbeat
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint
import com.pelnorix.v2.sdk.model.database.models.RangeSpeedDb
import com.pelnorix.v2.sdk.model.database.models.Track
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStartPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.database.models.buffers.SampleSource
import com.pelnorix.v2.sdk.model.database.models.raw_tags.AllTagsDeactivation
import com.pelnorix.v2.sdk.model.database.models.raw_tags.Status
import com.pelnorix.v2.sdk.model.database.models.raw_tags.TagActivation
import com.pelnorix.v2.sdk.model.database.tables.TrackTable.STATE
import com.pelnorix.v2.sdk.model.databaseRTD.RTDDatabase
import com.pelnorix.v2.sdk.model.databaseRTD.models.RTDPointDataDb
import com.pelnorix.v2.sdk.model.databaseStage.DatabaseStage
import com.pelnorix.v2.sdk.model.databaseStage.dao.StageTrackDao
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressStartPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackPointForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackTagForDb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The stores of the data layer, used through their DAOs as the SDK uses them. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun trackWithSamplesAndEventsIsReadAsUnsentClosedAndDeleted() {
        val db = Database(context)
        val tracks = TrackDao(db)
        val samples = TrackSamplesDao(db)
        val events = TrackEventsDao(db)
        // An earlier track, already sent, whose last points the next upload sends along.
        val previous = Track(trackId = 7, startDate = 1_000L).apply { id = tracks.insert(this).second!!.toInt() }
        // The point is linked to the previous track by its row id, not by trackId 7.
        LastKnownPointDao(db).createPoints(arrayOf(LastKnownPoint(trackId = previous.id, latitude = 1.5, pointOrigin = "Track")))
        // Closing it keeps it out of the unsent list read below, which holds only 42.
        tracks.closeTrackById(previous.id)

        val track = Track(trackId = 42, startDate = 2_000L).apply { id = tracks.insert(this).second!!.toInt() }
        (1L..3L).forEach { samples.insertSample(TrackSample(uniqueId = 42, number = it, tickTimestamp = 4 - it, speedKmh = 10.0 * it, isScreenOn = true)) }
        // Samples 1 to 3 got tick times 3, 2, 1 and speeds 10, 20, 30. This second row for number
        // 3 has tick 1 and speed 5, and it replaces the first.
        samples.insertSample(TrackSample(uniqueId = 42, number = 3, tickTimestamp = 1, speedKmh = 5.0, quantile = "{}"))
        // The event, its start point and its range speed share uniqueId 42, type and timeStart
        // 1.5, which the reads below use as keys.
        events.createEvents(arrayOf(TrackEventDb(uniqueId = 42, type = "Braking", timeStart = 1.5, pureDuration = 2.0, uuid = "e1")))
        events.createStartPoints(arrayOf(TrackEventStartPointDb(uniqueId = 42, type = "Braking", timeStart = 1.5, latitude = 3.0)))
        events.createRangeSpeed(arrayOf(RangeSpeedDb(uniqueId = 42, type = "Braking", timeStart = 1.5, max = 30.0)))

        assertEquals(listOf(42), tracks.selectAllUnsentTracks().map { it.trackId })
        // After closeOpenedTracks, track 42 is read as stopped.
        tracks.closeOpenedTracks()
        assertEquals(listOf(42), tracks.selectStoppedTracks().map { it.trackId })
        track.state = STATE.STOPPED.value
        track.stopReason = "Manual"
        assertTrue(tracks.update(track))

        // Sorted by tick time; the second put of number 3 replaced the first.
        val stored = samples.selectSamplesByTrackId(42)
        // By tick time that gives speed 5 at tick 1, 20 at tick 2 and 10 at tick 3.
        assertEquals(listOf(5.0, 20.0, 10.0), stored.map { it.speedKmh })
        assertEquals("{}", stored[0].quantile)
        assertTrue(stored[1].isScreenOn)
        assertEquals(1, samples.deleteSample(stored[0]))
        assertEquals(2.0, events.selectEventsForTrackId(42).single().pureDuration, 0.0)
        assertEquals(3.0, events.selectStartPointsForTrackId(42, "Braking", 1.5).single().latitude, 0.0)
        assertEquals(30.0, events.selectRangeSpeedForTrackId(42, "Braking", 1.5).single().max, 0.0)
        // Given the new track's start date 2000, the track started at 1000 is found, and its row
        // id reads back its last known point.
        val previousId = tracks.findNearestLeftTrackId(track.startDate)!!
        assertEquals(1.5, LastKnownPointDao(db).selectForTrackId(previousId.toInt()).single().latitude, 0.0)

        tracks.closeTrackById(track.id)
        samples.deleteSamples(42)
        events.deleteEvents(42)
        events.deleteRangeSpeed(42)
        // With the track closed and its samples, events and range speeds deleted, nothing is left
        // unsent or stored.
        assertEquals(0, tracks.getAllUnsentTracksSize())
        assertEquals(0, samples.count())
        assertEquals(0, events.selectEventsForTrackId(42).size + events.selectRangeSpeedForTrackId(42, "Braking", 1.5).size)
    }

    @Test
    fun heartbeatsAndTagTransactionsAreStoredAndReadBack() {
        val db = Database(context)
        val heartbeats = HeartbeatDao(db)
        // The heartbeat's JSON is stored as text and read back unchanged.
        heartbeats.insert(Heartbeat(json = "{\"Reason\":\"Regular\"}"))
        val heartbeat = heartbeats.select().single()
        assertEquals("{\"Reason\":\"Regular\"}", heartbeat.json)
        assertEquals(1, heartbeats.delete(heartbeat.id))
        assertEquals(0, heartbeats.count())

        val tags = TagTransactionsDao(db)
        // Transactions are turned into rows by the adapter on insert and back into models on read.
        tags.insert(TagTransactionsAdapter.convert(TagActivation("work", "Type", null, 5L)))
        tags.insert(TagTransactionsAdapter.convert(AllTagsDeactivation(9L)))
        val read = tags.select().map { TagTransactionsAdapter.convert(it) }
        // Read back through the adapter, both compare equal to the originals, in insert order.
        assertEquals(listOf(TagActivation("work", "Type", null, 5L), AllTagsDeactivation(9L)), read)
        tags.updateStatus(read[0].id!!, Status.OFFLINE)
        // updateStatus changes the stored status, which reads back as OFFLINE.
        assertEquals(Status.OFFLINE, TagTransactionsAdapter.convert(tags.selectById(read[0].id!!)!!).status)
        assertEquals(1, tags.delete(read[1].id!!))
        assertEquals(1, tags.count())
    }

    @Test
    fun bufferWithRawSamplesIsStoredReadAndDeleted() {
        val db = Database(context)
        val raw = HFAccidentRaw("b1", listOf(RawSample(accX = 2.0, index = 2)), listOf(RawSample(accX = 1.0, index = 1)), 100L)
        // Each raw sample row is tagged BEFORE or AFTER by the list it came from, and keyed by the
        // buffer id b1.
        val rows = raw.rawSampleBefore.map { convert(it, raw.id, SampleSource.BEFORE) } +
            raw.rawSampleAfter.map { convert(it, raw.id, SampleSource.AFTER) }
        // insert returns a pair whose first value counts the two rows written.
        assertEquals(Pair(2, 0), RawSamplesDao(db).insert(rows))
        BufferDao(db).insert(Buffer(raw).convert())

        assertEquals(100L, BufferDao(db).select().single().timeStart)
        // Read back for b1 as before then after, each with its source and accX.
        assertEquals(listOf(SampleSource.BEFORE to 1.0, SampleSource.AFTER to 2.0), RawSamplesDao(db).select("b1").map { it.source to it.accX })
        assertEquals(2, RawSamplesDao(db).delete("b1"))
        // Raw samples and the buffer are deleted separately, each returning its own row count.
        assertEquals(1, BufferDao(db).delete("b1"))
    }

    @Test
    fun rtdPointsAreQueuedOldestFirstAndDeleted() {
        val rtd = RTDDatabase(context)
        // Points go in with device times 3, 1, 2, and getPoints(2) returns the two oldest, 1 and
        // 2. Once those are deleted, the no-argument read finds only 3.
        listOf(3L, 1L, 2L).forEach { rtd.putPoint(rtdPoint(it)) }
        val oldest = rtd.getPoints(2)
        assertEquals(listOf(1L, 2L), oldest.map { it.deviceDT })
        rtd.deletePoints(*oldest.toTypedArray())
        assertEquals(listOf(3L), rtd.getPoints().map { it.deviceDT })
    }

    @Test
    fun stageTrackIsCachedAndReadBack() {
        val dao = StageTrackDao(DatabaseStage(context))
        dao.insertShortTrack(ShortTrackForDb("dev", "tok", "2024-01-01"))
        // updateShortTrack replaces the row found by token and device and returns true.
        assertTrue(dao.updateShortTrack(ShortTrackForDb("dev", "tok", "2024-02-02")))
        assertEquals("2024-02-02", dao.getShortTrackByTrackToken("tok", "dev")!!.dateUpdated)
        // Of the tokens tok and other, only tok is cached, so one row comes back.
        assertEquals(1, dao.getShortTracksByTrackTokens(listOf("tok", "other"), "dev").size)
        dao.insertTrack(TrackForDb(deviceId = "dev", trackId = "tok", rating100 = 88.0, hasOriginChanged = true))
        assertEquals(88.0, dao.getTrackDbByTrackToken("tok", "dev")!!.rating100, 0.0)
        dao.insertTrackPoints((2 downTo 1).map { TrackPointForDb(deviceId = "dev", trackId = "tok", number = it, cornering = true) })
        // Inserted as 2 then 1, the points are read back ordered by number.
        assertEquals(listOf(1, 2), dao.getTrackPointsByTrackToken("tok", "dev").map { it.number })
        dao.insertTrackTag(TrackTagForDb(deviceId = "dev", trackId = "tok", tag = "work", type = "Type", source = "app"))
        assertEquals("work", dao.getTrackTagsByTrackToken("tok", "dev").single().tag)
        dao.insertAddressStartPart(AddressStartPartsForDb().apply { deviceId = "dev"; trackId = "tok"; distinct = "Centre" })
        assertEquals("Centre", dao.getStartAddressPartByTrackToken("tok", "dev")!!.distinct)

        // Deletes return row counts: two points, then one tag.
        assertEquals(2, dao.deleteTrackPoints("tok", "dev"))
        assertEquals(1, dao.deleteAllTrackTags("tok", "dev"))
        assertEquals(0, dao.getTrackPointsSizeByTrackToken("tok", "dev"))
    }

    @Test
    fun olderDatabasesAreUpgradedToTheCurrentSchema() {
        // 4 is the oldest layout; 12 was created with the quantile column that step 19 adds.
        for (version in listOf(4, 12)) {
            // DbHelper at the older version creates that schema, and a track row with a state but
            // no stop reason is written with raw SQL.
            DbHelper(context, version = version).writableDatabase.run {
                execSQL("INSERT INTO TrackTable (track_id, track_state) VALUES (5, 2)")
                close()
            }
            val db = Database(context)
            TrackSamplesDao(db).insertSample(TrackSample(uniqueId = 5, number = 1, quantile = "{}"))
            TrackEventsDao(db).createEvents(arrayOf(TrackEventDb(uniqueId = 5, type = "Turn", uuid = "e1")))
            // After the upgrade, the row is read as a stopped track with stop reason
            // NotDefinedByDB.
            assertEquals("NotDefinedByDB", TrackDao(db).selectStoppedTracks().single().stopReason)
            // The quantile and uuid columns can be written and read on the upgraded file.
            assertEquals("{}", TrackSamplesDao(db).selectSamplesByTrackId(5).single().quantile)
            assertEquals("e1", TrackEventsDao(db).selectEventsForTrackId(5).single().uuid)
            // The connection is closed and the file deleted, so the next version starts with no
            // database.
            db.getInstance().close()
            context.deleteDatabase(DbHelper.DB_NAME)
        }
    }

    /**
     * Sensor values are fixed and only deviceDT varies, since it orders the queue.
     */
    private fun rtdPoint(deviceDT: Long) = RTDPointDataDb(
        accX = 0.1, accY = 0.2, accZ = 9.8, powerStatus = "Battery", batteryLevel = 80, batteryVoltage = 4000,
        latitude = 1.0, longitude = 2.0, altitude = 3.0, accuracy = 5f, course = 90f, satellitesCount = 0,
        deviceDT = deviceDT, gyroX = 0.0, gyroY = 0.0, gyroZ = 0.0, messageType = "Trip", networkStatus = null,
        speed = 10f, status = null, userId = "dev", vehicleIndicators = null
    )
}
