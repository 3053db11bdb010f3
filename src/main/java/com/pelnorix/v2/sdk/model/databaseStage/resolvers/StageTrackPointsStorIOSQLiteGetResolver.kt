/*
 * Rebuilds a TrackPointForDb from one row of the stage track point table, including the integer ID
 * that the matching put resolver uses to find rows for update. Each column is read by name with a
 * typed getter, and the two flags are decoded from integers.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackPointForDb

class StageTrackPointsStorIOSQLiteGetResolver : DefaultGetResolver<TrackPointForDb>() {


    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): TrackPointForDb {


        val po = TrackPointForDb()

        po.id = cursor.getInt(cursor.getColumnIndex("ID"))
        // The device column here is dev_id, not device_id as in the track and address tables, and
        // it matches what the point put resolver writes.
        po.deviceId = cursor.getString(cursor.getColumnIndex("dev_id"))
        po.trackId = cursor.getString(cursor.getColumnIndex("unique_id"))
        po.number = cursor.getInt(cursor.getColumnIndex("number"))
        po.totalMeters = cursor.getDouble(cursor.getColumnIndex("total_meters"))
        po.speed = cursor.getDouble(cursor.getColumnIndex("speed_kmh"))
        po.miDSpeed = cursor.getDouble(cursor.getColumnIndex("midSpeed"))
        po.pointDate = cursor.getString(cursor.getColumnIndex("timestamp"))
        po.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"))
        po.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"))
        po.height = cursor.getDouble(cursor.getColumnIndex("height"))
        po.course = cursor.getDouble(cursor.getColumnIndex("course"))
        po.yaw = cursor.getDouble(cursor.getColumnIndex("yaw"))

        po.lateral = cursor.getDouble(cursor.getColumnIndex("lateral"))
        po.alertType = cursor.getString(cursor.getColumnIndex("alert_type"))
        po.alertValue = cursor.getDouble(cursor.getColumnIndex("alert_value"))
        po.speedType = cursor.getString(cursor.getColumnIndex("speed_type"))
        po.speedLimit = cursor.getInt(cursor.getColumnIndex("speed_limit"))
        // A Boolean put is stored as 1 or 0, so == 1 restores true. A NULL reads as 0 and becomes
        // false.
        po.phoneUsage = cursor.getInt(cursor.getColumnIndex("phone_usage")) == 1
        po.cornering = cursor.getInt(cursor.getColumnIndex("cornering")) == 1

        return po
    }
}
