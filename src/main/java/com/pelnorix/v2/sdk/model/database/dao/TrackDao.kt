package com.pelnorix.v2.sdk.model.database.dao

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.models.Track
import com.pelnorix.v2.sdk.model.database.tables.TrackTable
import com.pelnorix.v2.sdk.model.database.tables.TrackTable.STATE

/**
 * The rows of TrackTable. A track goes RUNNING -> STOPPED -> SENT (or FAILED_TO_SEND). Sent rows
 * are kept, because the next track finds its last known points through them
 * ([findNearestLeftTrackId]); their samples and events are deleted.
 */
class TrackDao(private val database: Database) {

    /**
     * Inserts [track] (its id is 0 until then); returns whether it was inserted and its row id.
     */
    fun insert(track: Track): Pair<Boolean, Long?> {
        val result = database.instance.put().`object`(track).prepare().executeAsBlocking()
        return Pair(result.wasInserted(), result.insertedId())
    }

    /**
     * Writes [track] over its row (matched by id); false when no row had that id.
     */
    fun update(track: Track): Boolean =
        database.instance.put().`object`(track).prepare().executeAsBlocking().wasUpdated()

    /**
     * Tracks left RUNNING (the process ended while recording) become STOPPED, so they are sent.
     */
    fun closeOpenedTracks(): Int = setState(STATE.STOPPED, "${TrackTable.TRACK_STATE} = ?", STATE.RUNNING.value)

    /**
     * Marks the track with row [id] as SENT.
     */
    fun closeTrackById(id: Int): Int = setState(STATE.SENT, "${TrackTable.ID} = ?", id)

    fun selectFailedTracks(): List<Track> = select("${TrackTable.TRACK_STATE} = ?", STATE.FAILED_TO_SEND.value)

    fun selectStoppedTracks(): List<Track> = select("${TrackTable.TRACK_STATE} = ?", STATE.STOPPED.value)

    /**
     * Every track not yet sent, the one being recorded included.
     */
    fun selectAllUnsentTracks(): List<Track> = select("${TrackTable.TRACK_STATE} != ?", STATE.SENT.value)

    fun getAllUnsentTracksSize(): Int = database.instance.get()
        .numberOfResults()
        .withQuery(query("${TrackTable.TRACK_STATE} != ?", STATE.SENT.value))
        .prepare()
        .executeAsBlocking()

    /**
     * The row id of the track that started last before [startDate], null when there is none.
     */
    fun findNearestLeftTrackId(startDate: Long): Long? = database.instance.get()
        .`object`(Track::class.java)
        .withQuery(
            Query.builder()
                .table(TrackTable.TABLE)
                .where("${TrackTable.START_DATE} < ?")
                .whereArgs(startDate)
                .orderBy("${TrackTable.START_DATE} DESC")
                .limit(1)
                .build()
        )
        .prepare()
        .executeAsBlocking()
        ?.id?.toLong()

    private fun query(where: String, arg: Any): Query =
        Query.builder().table(TrackTable.TABLE).where(where).whereArgs(arg).orderBy(TrackTable.START_DATE).build()

    private fun select(where: String, arg: Any): List<Track> = database.instance.get()
        .listOfObjects(Track::class.java)
        .withQuery(query(where, arg))
        .prepare()
        .executeAsBlocking()

    private fun setState(state: STATE, where: String, arg: Any): Int = database.instance.lowLevel().update(
        UpdateQuery.builder().table(TrackTable.TABLE).where(where).whereArgs(arg).build(),
        ContentValues().apply { put(TrackTable.TRACK_STATE, state.value) }
    )
}
