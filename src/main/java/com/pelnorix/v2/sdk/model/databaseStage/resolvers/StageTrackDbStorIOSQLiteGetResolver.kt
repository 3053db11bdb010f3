/*
 * Turns one row of the stage track table into a TrackForDb by copying its columns one by one:
 * identifiers, addresses, dates, event counts, distance, duration, ratings, tips and city names.
 * Text columns are copied as strings, counts and the speed-limit-style integers as ints, and
 * measurements and scores as doubles. One flag is rebuilt from an integer. The column names used
 * here are the contract with whatever writes this table.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackForDb

class StageTrackDbStorIOSQLiteGetResolver : DefaultGetResolver<TrackForDb>() {

    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): TrackForDb {


        val po = TrackForDb()

        // getColumnIndex resolves each column by name, so the cursor's query must include every
        // column read below. The numeric getters return 0 or 0.0 for a NULL column, so a missing
        // count or score cannot be told apart from a real zero.
        po.deviceId = cursor.getString(cursor.getColumnIndex("device_id"))
        po.addressStart = cursor.getString(cursor.getColumnIndex("address_start"))
        po.addressEnd = cursor.getString(cursor.getColumnIndex("address_end"))
        po.startDate = cursor.getString(cursor.getColumnIndex("start_date"))
        po.endDate = cursor.getString(cursor.getColumnIndex("end_date"))
        po.trackId = cursor.getString(cursor.getColumnIndex("unique_id"))
        po.accelerationCount = cursor.getInt(cursor.getColumnIndex("acceleration_count"))
        po.decelerationCount = cursor.getInt(cursor.getColumnIndex("deceleration_count"))
        po.distance = cursor.getDouble(cursor.getColumnIndex("distance"))
        po.duration = cursor.getDouble(cursor.getColumnIndex("duration"))
        po.rating = cursor.getDouble(cursor.getColumnIndex("rating"))

        po.phoneUsage = cursor.getDouble(cursor.getColumnIndex("phone_usage"))
        po.originalCode = cursor.getString(cursor.getColumnIndex("original_code"))
        // Only a stored 1 gives true; 0, NULL and any other integer give false.
        po.hasOriginChanged = cursor.getInt(cursor.getColumnIndex("has_origin_changed")) == 1
        po.midOverSpeedMileage = cursor.getDouble(cursor.getColumnIndex("mid_over_speed_mileage"))
        po.highOverSpeedMileage = cursor.getDouble(cursor.getColumnIndex("high_over_speed_mileage"))
        po.drivingTips = cursor.getString(cursor.getColumnIndex("driving_tips"))
        po.shareType = cursor.getString(cursor.getColumnIndex("share_type"))
        po.cityStart = cursor.getString(cursor.getColumnIndex("city_start"))
        po.cityFinish = cursor.getString(cursor.getColumnIndex("city_finish"))


        po.ratingCornering = cursor.getDouble(cursor.getColumnIndex("rating_cornering"))
        po.ratingAcceleration = cursor.getDouble(cursor.getColumnIndex("rating_acceleration"))
        po.ratingBraking = cursor.getDouble(cursor.getColumnIndex("rating_braking"))
        po.ratingSpeeding = cursor.getDouble(cursor.getColumnIndex("rating_speeding"))
        // The names differ between column and field: rating_phoneusage fills
        // ratingPhoneDistraction and rating_timeofday fills ratingTimeOfDay. Keep this mapping in
        // step when renaming either side.
        po.ratingPhoneDistraction = cursor.getDouble(cursor.getColumnIndex("rating_phoneusage"))
        po.ratingTimeOfDay = cursor.getDouble(cursor.getColumnIndex("rating_timeofday"))

        // The _100 columns are separate stored values, each read into its own field. They are not
        // computed from the ratings above.
        po.rating100 = cursor.getDouble(cursor.getColumnIndex("rating_100"))
        po.ratingCornering100 = cursor.getDouble(cursor.getColumnIndex("rating_cornering_100"))
        po.ratingAcceleration100 = cursor.getDouble(cursor.getColumnIndex("rating_acceleration_100"))
        po.ratingBraking100 = cursor.getDouble(cursor.getColumnIndex("rating_braking_100"))
        po.ratingSpeeding100 = cursor.getDouble(cursor.getColumnIndex("rating_speeding_100"))
        po.ratingPhoneDistraction100 = cursor.getDouble(cursor.getColumnIndex("rating_phoneusage_100"))
        po.ratingTimeOfDay100 = cursor.getDouble(cursor.getColumnIndex("rating_timeofday_100"))


        return po
    }
}
