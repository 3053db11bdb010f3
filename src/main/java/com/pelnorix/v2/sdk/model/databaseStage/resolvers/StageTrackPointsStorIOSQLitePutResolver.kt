/*
 * Saves a TrackPointForDb into StageTrackPointTable through StorIO, matching rows by the ID column
 * rather than by track and device. mapToContentValues writes every field the point get resolver
 * reads except ID.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackPointForDb

class StageTrackPointsStorIOSQLitePutResolver : DefaultPutResolver<TrackPointForDb>() {

    override fun mapToInsertQuery(obj: TrackPointForDb): InsertQuery {

        return InsertQuery.builder()
                .table("StageTrackPointTable")
                .build()
    }

    /**
     * StorIO looks up ID=? with obj.id before writing. If a row with that ID exists it is updated;
     * otherwise the values are inserted as a new row.
     */
    override fun mapToUpdateQuery(obj: TrackPointForDb): UpdateQuery {
        return UpdateQuery.builder()
                .table("StageTrackPointTable")
                .where("ID=? ")
                .whereArgs(obj.id)
                .build()
    }

    override fun mapToContentValues(obj: TrackPointForDb): ContentValues {
        val contentValues = ContentValues()

        // ID is left out of the content values, so an update never rewrites the key and an insert
        // leaves its value to the table definition.
        contentValues.put("dev_id", obj.deviceId)
        contentValues.put("unique_id", obj.trackId)
        contentValues.put("number", obj.number)
        contentValues.put("total_meters", obj.totalMeters)
        contentValues.put("speed_kmh", obj.speed)
        contentValues.put("midSpeed", obj.miDSpeed)
        contentValues.put("timestamp", obj.pointDate)
        contentValues.put("latitude", obj.latitude)
        contentValues.put("longitude", obj.longitude)
        contentValues.put("height", obj.height)
        contentValues.put("course", obj.course)
        contentValues.put("yaw", obj.yaw)

        contentValues.put("lateral", obj.lateral)
        contentValues.put("alert_type", obj.alertType)
        contentValues.put("alert_value", obj.alertValue)
        contentValues.put("speed_type", obj.speedType)

        contentValues.put("speed_limit", obj.speedLimit)
        // Booleans are stored as 1 or 0, and the get resolver turns them back into true only for
        // 1.
        contentValues.put("phone_usage", obj.phoneUsage)
        contentValues.put("cornering", obj.cornering)

        return contentValues
    }
}
