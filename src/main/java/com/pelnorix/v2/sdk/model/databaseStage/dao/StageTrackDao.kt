/*
 * Blocking StorIO3 data access for staged track data: short tracks, full tracks, track points,
 * tags, and start and finish address parts, each looked up by a unique_id plus a device id column.
 * Every method takes the StorIO instance from the DatabaseStage and runs synchronously, so callers
 * block until SQLite finishes. Insert and update methods issue the same put, and the put resolver
 * registered for each type decides whether a row is inserted or updated; callers learn which from
 * the returned flag. Point and tag tables name the device column dev_id, while the other tables
 * use device_id. Only the point and tag inserts catch SQLException and return sentinels; the other
 * calls let exceptions propagate.
 */
package com.pelnorix.v2.sdk.model.databaseStage.dao

import android.database.SQLException
import android.util.Log

import com.pushtorefresh.storio3.sqlite.operations.put.PutResult
import com.pushtorefresh.storio3.sqlite.operations.put.PutResults
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pushtorefresh.storio3.sqlite.queries.RawQuery
import com.pelnorix.v2.sdk.model.databaseStage.DatabaseStage
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressFinishPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressStartPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackPointForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackTagForDb

/**
 * Holds only the DatabaseStage and asks it for the StorIO instance on every call, keeping no other
 * state between calls.
 */
class StageTrackDao(private val database: DatabaseStage) {

    /**
     * Returns the pair (wasInserted, insertedId); if the put resolved to an update instead, the
     * first value is false.
     */
    fun insertShortTrack(shortTrack: ShortTrackForDb): Pair<Boolean, Long> {
        val result = database.getInstance().put().`object`(shortTrack).prepare().executeAsBlocking()

        return Pair(result.wasInserted(), result.insertedId())
    }

    /**
     * Performs the same put as insertShortTrack, so the choice between insert and update is made
     * by the put resolver; returns true only when an existing row was updated, and false when a
     * new row was inserted.
     */
    fun updateShortTrack(shortTrack: ShortTrackForDb): Boolean {
        val result = database.getInstance().put().`object`(shortTrack).prepare().executeAsBlocking()

        return result.wasUpdated()
    }

    /**
     * Returns the single short track matching both the token and the device id, or null when no
     * row matches.
     */
    fun getShortTrackByTrackToken(token: String, deviceId: String): ShortTrackForDb? {
        val query = Query.builder()
                .table("StageShortTrackTable")
                .where("unique_id=? AND device_id=?")
                .whereArgs(token, deviceId)
                .build()

        return database.getInstance().get().`object`(ShortTrackForDb::class.java).withQuery(query).prepare().executeAsBlocking()
    }

    /**
     * Fetches every short track whose unique_id is in the token list and whose device id matches,
     * in one raw query.
     */
    fun getShortTracksByTrackTokens(tokens: List<String>, deviceId: String): List<ShortTrackForDb> {

        val instance = database.getInstance()

        // One placeholder per token; values are bound as query arguments
        var arg = ""
        // Example: tokens ["a", "b", "c"] build "?,?,?", so the placeholder count always equals
        // the list size.
        tokens.forEachIndexed { index, _ ->
            arg += if (index == 0) "?" else ",?"
        }

        val query = "SELECT * FROM StageShortTrackTable WHERE unique_id in (" + arg + ") AND device_id=?"

        // Arguments are bound as the tokens followed by deviceId, matching the IN placeholders
        // first and the trailing device_id placeholder last.
        return instance.get()
                .listOfObjects(ShortTrackForDb::class.java)
                .withQuery(RawQuery.builder().query(query).args(*(tokens + deviceId).toTypedArray()).build())
                .prepare()
                .executeAsBlocking()
    }

    fun insertTrack(track: TrackForDb): Pair<Boolean, Long> {
        val result = database.getInstance().put().`object`(track).prepare().executeAsBlocking()

        return Pair(result.wasInserted(), result.insertedId())
    }

    fun updateTrack(track: TrackForDb): Boolean {
        val result = database.getInstance().put().`object`(track).prepare().executeAsBlocking()

        return result.wasUpdated()
    }

    /**
     * Writes all points in one batch put and returns how many were inserted rather than updated.
     */
    fun insertTrackPoints(trackPoints: List<TrackPointForDb>): Int {

        val instance = database.getInstance()
        // Stays null if the put throws, which turns into the -1 return value.
        var result: PutResults<TrackPointForDb>? = null
        try {
            result = instance.put().objects(trackPoints).prepare().executeAsBlocking()
        } catch (ex: SQLException) {
            Log.d("CACHE", "insertTrackPoint SQLException = " + ex.message + ", " + ex.cause)
        }

        // A result of -1 means the batch failed with SQLException; 0 means the batch succeeded but
        // every point resolved to an update.
        return result?.numberOfInserts() ?: -1
    }

    /**
     * Removes every point stored for the token and device pair and returns the number of rows
     * deleted, which is 0 when there were none.
     */
    fun deleteTrackPoints(token: String, deviceId: String): Int {
        val deleteQuery = DeleteQuery.builder()
                .table("StageTrackPointTable")
                .where("unique_id=? AND dev_id=?")
                .whereArgs(token, deviceId)
                .build()

        val result = database.getInstance().delete().byQuery(deleteQuery).prepare().executeAsBlocking()
        return result.numberOfRowsDeleted()
    }


    /**
     * Same contract as the other inserts, except that a SQLException is logged and reported as
     * (false, -1) instead of being thrown.
     */
    fun insertTrackTag(trackTag: TrackTagForDb): Pair<Boolean, Long> {
        val instance = database.getInstance()
        var result: PutResult? = null
        try {
            result = instance.put().`object`(trackTag).prepare().executeAsBlocking()
        } catch (ex: SQLException) {
            Log.d("CACHE", "insertTrackTag SQLException = " + ex.message + ", " + ex.cause)

        }

        return if (result != null) Pair(result.wasInserted(), result.insertedId()) else Pair(false, -1L)
    }

    /**
     * Removes every tag for the token and device pair in one statement and returns the deleted row
     * count.
     */
    fun deleteAllTrackTags(token: String, deviceId: String): Int {
        val deleteQuery = DeleteQuery.builder()
                .table("StageTrackTagTable")
                .where("unique_id=? AND dev_id=?")
                .whereArgs(token, deviceId)
                .build()

        val result = database.getInstance().delete().byQuery(deleteQuery).prepare().executeAsBlocking()

        return result.numberOfRowsDeleted()
    }

    /**
     * Returns (wasInserted, insertedId) for the start address row, in the same way as
     * insertShortTrack.
     */
    fun insertAddressStartPart(addressStartParts: AddressStartPartsForDb): Pair<Boolean, Long> {
        val result = database.getInstance().put().`object`(addressStartParts).prepare().executeAsBlocking()

        return Pair(result.wasInserted(), result.insertedId())
    }

    /**
     * Returns true only when the put updated an existing start address row.
     */
    fun updateAddressStartPart(addressStartParts: AddressStartPartsForDb): Boolean {
        val result = database.getInstance().put().`object`(addressStartParts).prepare().executeAsBlocking()

        return result.wasUpdated()
    }

    /**
     * Returns (wasInserted, insertedId) for the finish address row.
     */
    fun insertAddressFinishPart(addressFinishParts: AddressFinishPartsForDb): Pair<Boolean, Long> {
        val result = database.getInstance().put().`object`(addressFinishParts).prepare().executeAsBlocking()

        return Pair(result.wasInserted(), result.insertedId())
    }

    /**
     * Returns true only when the put updated an existing finish address row.
     */
    fun updateAddressFinishPart(addressFinishParts: AddressFinishPartsForDb): Boolean {
        val result = database.getInstance().put().`object`(addressFinishParts).prepare().executeAsBlocking()

        return result.wasUpdated()
    }

    /**
     * Returns the full track for the token and device pair, or null when it is absent.
     */
    fun getTrackDbByTrackToken(token: String, deviceId: String): TrackForDb? {
        val query = Query.builder()
                .table("StageTrackTable")
                .where("unique_id=? AND device_id=?")
                .whereArgs(token, deviceId)
                .build()

        return database.getInstance().get().`object`(TrackForDb::class.java).withQuery(query).prepare().executeAsBlocking()
    }

    /**
     * Points come back sorted ascending by the number column, so the array is in stored sequence
     * order regardless of insertion order; an empty array means no points.
     */
    fun getTrackPointsByTrackToken(token: String, deviceId: String): Array<TrackPointForDb> {

        val query = Query.builder()
                .table("StageTrackPointTable")
                .where("unique_id=? AND dev_id=?")
                .whereArgs(token, deviceId)
                .orderBy("number")
                .build()

        return database.getInstance().get()
                .listOfObjects(TrackPointForDb::class.java)
                .withQuery(query)
                .prepare()
                .executeAsBlocking()
                .toTypedArray()
    }

    /**
     * Tags have no ORDER BY, so their order in the array is whatever SQLite returns.
     */
    fun getTrackTagsByTrackToken(token: String, deviceId: String): Array<TrackTagForDb> {
        val query = Query.builder()
                .table("StageTrackTagTable")
                .where("unique_id=? AND dev_id=?")
                .whereArgs(token, deviceId)
                .build()

        return database.getInstance().get().listOfObjects(TrackTagForDb::class.java)
                .withQuery(query)
                .prepare()
                .executeAsBlocking()
                .toTypedArray()
    }

    /**
     * Counts the matching point rows with the same filter as getTrackPointsByTrackToken, without
     * loading the objects.
     */
    fun getTrackPointsSizeByTrackToken(token: String, deviceId: String): Int {
        val query = Query.builder()
                .table("StageTrackPointTable")
                .where("unique_id=? AND dev_id=?")
                .whereArgs(token, deviceId)
                .build()

        return database.getInstance().get().numberOfResults()
                .withQuery(query)
                .prepare()
                .executeAsBlocking()
    }

    /**
     * Returns the start address row for the track, or null when none is stored.
     */
    fun getStartAddressPartByTrackToken(token: String, deviceId: String): AddressStartPartsForDb? {
        val query = Query.builder()
                .table("StageTrackAddressStartPartsTable")
                .where("unique_id=? AND device_id=?")
                .whereArgs(token, deviceId)
                .build()

        return database.getInstance().get().`object`(AddressStartPartsForDb::class.java).withQuery(query).prepare().executeAsBlocking()
    }

    /**
     * Returns the finish address row for the track, or null when none is stored.
     */
    fun getFinishAddressPartByTrackToken(token: String, deviceId: String): AddressFinishPartsForDb? {
        val query = Query.builder()
                .table("StageTrackAddressFinishPartsTable")
                .where("unique_id=? AND device_id=?")
                .whereArgs(token, deviceId)
                .build()

        return database.getInstance().get().`object`(AddressFinishPartsForDb::class.java).withQuery(query).prepare().executeAsBlocking()
    }
}
