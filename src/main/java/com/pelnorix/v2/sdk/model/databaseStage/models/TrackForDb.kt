/*
 * Holds one track row of the StageTrackTable SQLite table, with each constructor property bound to
 * a column through StorIO annotations. The StorIO annotation processor uses these annotations to
 * build the code that reads and writes the row. Two columns are marked as keys, device_id and
 * unique_id, so both deviceId and trackId together identify a stored track. Text columns default
 * to null and numeric or boolean columns default to zero or false. Because every constructor
 * parameter has a default, Kotlin also creates a no-argument constructor on the JVM, so an empty
 * instance can be made and then filled field by field.
 */
package com.pelnorix.v2.sdk.model.databaseStage.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * Track object stored in the StageTrackTable SQLite table
 *
 * @param trackId id of track
 * @param deviceId id of device
 */
@StorIOSQLiteType(table = "StageTrackTable")
data class TrackForDb(
        @StorIOSQLiteColumn(name = "device_id", key = true)
        var deviceId : String? = null,

        @StorIOSQLiteColumn(name = "address_start")
        var addressStart: String? = null,

        @StorIOSQLiteColumn(name = "address_end")
        var addressEnd: String? = null,

        @StorIOSQLiteColumn(name = "end_date")
        var endDate: String? = null,

        @StorIOSQLiteColumn(name = "start_date")
        var startDate: String? = null,

        @StorIOSQLiteColumn(name = "unique_id", key = true)
        var trackId: String? = null,

        @StorIOSQLiteColumn(name = "acceleration_count")
        var accelerationCount: Int = 0,

        @StorIOSQLiteColumn(name = "deceleration_count")
        var decelerationCount: Int = 0,

        @StorIOSQLiteColumn(name = "distance")
        var distance : Double = 0.0,

        @StorIOSQLiteColumn(name = "duration")
        var duration: Double = 0.0,

        @StorIOSQLiteColumn(name = "rating")
        var rating: Double = 0.0,

        @StorIOSQLiteColumn(name = "phone_usage")
        var phoneUsage : Double = 0.0,

        @StorIOSQLiteColumn(name = "original_code")
        var originalCode: String? = null,

        @StorIOSQLiteColumn(name = "has_origin_changed")
        var hasOriginChanged: Boolean = false,

        @StorIOSQLiteColumn(name = "mid_over_speed_mileage")
        var midOverSpeedMileage: Double = 0.0,

        @StorIOSQLiteColumn(name = "high_over_speed_mileage")
        var highOverSpeedMileage: Double = 0.0,

        @StorIOSQLiteColumn(name = "driving_tips")
        var drivingTips: String? = null,

        @StorIOSQLiteColumn(name = "share_type")
        var shareType: String? = null,

        @StorIOSQLiteColumn(name = "city_start")
        var cityStart : String? = null,

        @StorIOSQLiteColumn(name = "city_finish")
        var cityFinish : String? = null,

        @StorIOSQLiteColumn(name = "rating_cornering")
        var ratingCornering : Double = 0.0,

        @StorIOSQLiteColumn(name = "rating_acceleration")
        var ratingAcceleration: Double = 0.0,

        @StorIOSQLiteColumn(name = "rating_braking")
        var ratingBraking: Double = 0.0,

        @StorIOSQLiteColumn(name = "rating_speeding")
        var ratingSpeeding: Double = 0.0,

        @StorIOSQLiteColumn(name = "rating_phoneusage")
        var ratingPhoneDistraction: Double = 0.0,

        @StorIOSQLiteColumn(name = "rating_timeofday")
        var ratingTimeOfDay: Double = 0.0,

        @StorIOSQLiteColumn(name = "rating_100")
        var rating100: Double = 0.0,

        @StorIOSQLiteColumn(name = "rating_cornering_100")
        var ratingCornering100 : Double = 0.0,

        @StorIOSQLiteColumn(name = "rating_acceleration_100")
        var ratingAcceleration100: Double = 0.0,

        @StorIOSQLiteColumn(name = "rating_braking_100")
        var ratingBraking100: Double = 0.0,

        @StorIOSQLiteColumn(name = "rating_speeding_100")
        var ratingSpeeding100: Double = 0.0,

        @StorIOSQLiteColumn(name = "rating_phoneusage_100")
        var ratingPhoneDistraction100: Double = 0.0,

        @StorIOSQLiteColumn(name = "rating_timeofday_100")
        var ratingTimeOfDay100: Double = 0.0
) {
    // Replaces the toString that the data class would otherwise generate, but equals, hashCode,
    // copy and the componentN functions are still generated from every constructor property. A
    // property added to the constructor is therefore picked up by those members automatically, yet
    // it will not appear in this string until it is added here by hand.
    override fun toString(): String {
        // Lists the properties in constructor order using string templates, so a null text field
        // prints as the word null. For example, a default instance prints deviceId=null,
        // accelerationCount=0, distance=0.0 and hasOriginChanged=false, and every rating field
        // prints as 0.0.
        return "TrackForDb(deviceId=$deviceId, addressStart=$addressStart, addressEnd=$addressEnd, endDate=$endDate, startDate=$startDate, trackId=$trackId, accelerationCount=$accelerationCount, decelerationCount=$decelerationCount, distance=$distance, duration=$duration, rating=$rating, phoneUsage=$phoneUsage, originalCode=$originalCode, hasOriginChanged=$hasOriginChanged, midOverSpeedMileage=$midOverSpeedMileage, highOverSpeedMileage=$highOverSpeedMileage, drivingTips=$drivingTips, shareType=$shareType, cityStart=$cityStart, cityFinish=$cityFinish, ratingCornering=$ratingCornering, ratingAcceleration=$ratingAcceleration, ratingBraking=$ratingBraking, ratingSpeeding=$ratingSpeeding, ratingPhoneUsage=$ratingPhoneDistraction, ratingTimeOfDay=$ratingTimeOfDay, rating100=$rating100, ratingCornering100=$ratingCornering100, ratingAcceleration100=$ratingAcceleration100, ratingBraking100=$ratingBraking100, ratingSpeeding100=$ratingSpeeding100, ratingPhoneDistraction100=$ratingPhoneDistraction100, ratingTimeOfDay100=$ratingTimeOfDay100)"
    }
}
