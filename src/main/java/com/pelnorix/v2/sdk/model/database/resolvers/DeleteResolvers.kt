package com.pelnorix.v2.sdk.model.database.resolvers

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery
import com.pelnorix.v2.sdk.model.database.models.Heartbeat
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint
import com.pelnorix.v2.sdk.model.database.models.RangeAccuracyDb
import com.pelnorix.v2.sdk.model.database.models.RangeDirectDb
import com.pelnorix.v2.sdk.model.database.models.RangeLateralDb
import com.pelnorix.v2.sdk.model.database.models.RangeSpeedDb
import com.pelnorix.v2.sdk.model.database.models.RangeVerticalDb
import com.pelnorix.v2.sdk.model.database.models.Track
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStartPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStopPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackSample

/*
 * The delete resolvers of the models in Database. Each deletes by the same key that the update
 * query of the model's put resolver matches.
 */

/** A DELETE of the rows of [table] that match [where] with [args]. */
internal fun deleteBy(table: String, where: String, vararg args: Any?): DeleteQuery =
    DeleteQuery.builder().table(table).where(where).whereArgs(*args).build()

/** Event rows (the event, its points and its ranges) are keyed by track, type and start time. */
private fun deleteEventRow(table: String, uniqueId: Long, type: String, timeStart: Double) =
    deleteBy(table, "UNIQUE_ID = ? AND type = ? AND timeStart = ?", uniqueId, type, timeStart)

class SampleStorIOSQLiteDeleteResolver : DefaultDeleteResolver<TrackSample>() {
    override fun mapToDeleteQuery(obj: TrackSample) = deleteBy("SampleTable", "unique_id = ? AND number = ?", obj.uniqueId, obj.number)
}

class TrackStorIOSQLiteDeleteResolver : DefaultDeleteResolver<Track>() {
    override fun mapToDeleteQuery(obj: Track) = deleteBy("TrackTable", "id = ?", obj.id)
}

class HeartbeatStorIOSQLiteDeleteResolver : DefaultDeleteResolver<Heartbeat>() {
    override fun mapToDeleteQuery(obj: Heartbeat) = deleteBy("HeartbeatTable", "id = ?", obj.id)
}

class LastKnownPointStorIOSQLiteDeleteResolver : DefaultDeleteResolver<LastKnownPoint>() {
    override fun mapToDeleteQuery(obj: LastKnownPoint) = deleteBy("LastKnownPointTable", "id = ?", obj.id)
}

class EventStorIOSQLiteDeleteResolver : DefaultDeleteResolver<TrackEventDb>() {
    override fun mapToDeleteQuery(obj: TrackEventDb) = deleteEventRow("EventsTable", obj.uniqueId, obj.type, obj.timeStart)
}

class EventStartPointStorIOSQLiteDeleteResolver : DefaultDeleteResolver<TrackEventStartPointDb>() {
    override fun mapToDeleteQuery(obj: TrackEventStartPointDb) = deleteEventRow("EventsStartPointTable", obj.uniqueId, obj.type, obj.timeStart)
}

class EventEndPointStorIOSQLiteDeleteResolver : DefaultDeleteResolver<TrackEventStopPointDb>() {
    override fun mapToDeleteQuery(obj: TrackEventStopPointDb) = deleteEventRow("EventsStopPointTable", obj.uniqueId, obj.type, obj.timeStart)
}

class EventRangeDirectStorIOSQLiteDeleteResolver : DefaultDeleteResolver<RangeDirectDb>() {
    override fun mapToDeleteQuery(obj: RangeDirectDb) = deleteEventRow("RangeDirectTable", obj.uniqueId, obj.type, obj.timeStart)
}

class EventRangeLateralStorIOSQLiteDeleteResolver : DefaultDeleteResolver<RangeLateralDb>() {
    override fun mapToDeleteQuery(obj: RangeLateralDb) = deleteEventRow("RangeLateralTable", obj.uniqueId, obj.type, obj.timeStart)
}

class EventRangeVerticalStorIOSQLiteDeleteResolver : DefaultDeleteResolver<RangeVerticalDb>() {
    override fun mapToDeleteQuery(obj: RangeVerticalDb) = deleteEventRow("RangeVerticalTable", obj.uniqueId, obj.type, obj.timeStart)
}

class EventRangeAccuracyStorIOSQLiteDeleteResolver : DefaultDeleteResolver<RangeAccuracyDb>() {
    override fun mapToDeleteQuery(obj: RangeAccuracyDb) = deleteEventRow("RangeAccuracyTable", obj.uniqueId, obj.type, obj.timeStart)
}

class EventRangeSpeedStorIOSQLiteDeleteResolver : DefaultDeleteResolver<RangeSpeedDb>() {
    override fun mapToDeleteQuery(obj: RangeSpeedDb) = deleteEventRow("RangeSpeedTable", obj.uniqueId, obj.type, obj.timeStart)
}
