/*
 * Builds the StorIO delete queries for the six row types of the stage cache through deleteBy.
 * Track, short-track and address rows are removed by the track token and device id together, so a
 * call clears that track's row only for that device. Point and tag rows are removed one at a time
 * by their own ID.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.deleteBy
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressFinishPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressStartPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackPointForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackTagForDb

/*
 * The delete resolvers of DatabaseStage, keyed like the update queries of the put resolvers.
 */

private const val BY_TRACK = "unique_id = ? AND device_id = ?"

/**
 * The arguments follow BY_TRACK's placeholders in order: trackId fills unique_id and deviceId
 * fills device_id. Swapping them would match the wrong columns.
 */
class StageTrackDbStorIOSQLiteDeleteResolver : DefaultDeleteResolver<TrackForDb>() {
    override fun mapToDeleteQuery(obj: TrackForDb) = deleteBy("StageTrackTable", BY_TRACK, obj.trackId, obj.deviceId)
}

/**
 * Deleting this row removes the stored update date that the stage cache compares against the
 * server's list.
 */
class StageShortTrackStorIOSQLiteDeleteResolver : DefaultDeleteResolver<ShortTrackForDb>() {
    override fun mapToDeleteQuery(obj: ShortTrackForDb) = deleteBy("StageShortTrackTable", BY_TRACK, obj.trackId, obj.deviceId)
}

/**
 * Start and finish address parts sit in separate tables, so each needs its own resolver even
 * though the keys are the same.
 */
class StageTrackAddressStartPartsStorIOSQLiteDeleteResolver : DefaultDeleteResolver<AddressStartPartsForDb>() {
    override fun mapToDeleteQuery(obj: AddressStartPartsForDb) =
        deleteBy("StageTrackAddressStartPartsTable", BY_TRACK, obj.trackId, obj.deviceId)
}

class StageTrackAddressFinishPartsStorIOSQLiteDeleteResolver : DefaultDeleteResolver<AddressFinishPartsForDb>() {
    override fun mapToDeleteQuery(obj: AddressFinishPartsForDb) =
        deleteBy("StageTrackAddressFinishPartsTable", BY_TRACK, obj.trackId, obj.deviceId)
}

/**
 * Points are deleted singly by ID; this resolver does not clear all points of a track by unique_id
 * and dev_id.
 */
class StageTrackPointsStorIOSQLiteDeleteResolver : DefaultDeleteResolver<TrackPointForDb>() {
    override fun mapToDeleteQuery(obj: TrackPointForDb) = deleteBy("StageTrackPointTable", "ID = ?", obj.id)
}

/**
 * Like points, tags are removed one row at a time by their ID, whatever their track.
 */
class StageTrackTagsStorIOSQLiteDeleteResolver : DefaultDeleteResolver<TrackTagForDb>() {
    override fun mapToDeleteQuery(obj: TrackTagForDb) = deleteBy("StageTrackTagTable", "ID = ?", obj.id)
}
