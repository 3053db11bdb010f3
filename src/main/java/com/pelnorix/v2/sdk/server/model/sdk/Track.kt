/*
 * Holds the data for one track: start and end addresses, cities and dates, event counts, distance,
 * duration, and ratings on two scales. Most fields can be changed after construction.
 */
package com.pelnorix.v2.sdk.server.model.sdk

/**
 * Every parameter has a default, so Track() builds an empty instance. Numeric defaults of zero
 * can't be told apart from real zeros. The generated equals compares tags by array reference, so
 * equal contents in two different arrays don't make two tracks equal.
 */
data class Track(
    var addressStart: String? = null,
    var addressEnd: String? = null,
    var endDate: String? = null,
    var startDate: String? = null,
    var trackId: String? = null,
    var accelerationCount: Int = 0,
    var decelerationCount:Int=0,
    var distance: Double = 0.0,
    var duration: Double = 0.0,
    var rating: Double = 0.0,
    var phoneUsage: Double = 0.0,
    var originalCode: String? = null,
    var hasOriginChanged:Boolean=false,
    var midOverSpeedMileage: Double = 0.0,
    var highOverSpeedMileage: Double = 0.0,
    var drivingTips:String?=null,
    var shareType:String?=null,
    var cityStart:String?=null,
    var cityFinish:String?=null,
    var ratingCornering: Double=0.0,
    var ratingAcceleration:Double=0.0,
    var ratingBraking:Double=0.0,
    var ratingSpeeding :Double=0.0,
    var ratingPhoneDistraction:Double=0.0,
    var ratingTimeOfDay:Double = 0.0,
    var rating100 :Double=0.0,
    var ratingCornering100: Double=0.0,
    var ratingAcceleration100:Double=0.0,
    var ratingBraking100:Double=0.0,
    var ratingSpeeding100:Double=0.0,
    var ratingPhoneDistraction100:Double=0.0,
    var ratingTimeOfDay100:Double = 0.0,
    val addressStartParts:AddressParts?=null,
    val addressFinishParts:AddressParts?=null,
    val tags:Array<TrackTag>?=null
)
