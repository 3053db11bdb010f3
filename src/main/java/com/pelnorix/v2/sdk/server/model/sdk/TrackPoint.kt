/*
 * Holds one sampled point of a track: position, speed, orientation, alert data and usage flags.
 */
package com.pelnorix.v2.sdk.server.model.sdk

/**
 * Every property has a default, so a no-argument instance can be filled in field by field.
 */
data class TrackPoint(
    var number: Int = 0,
    var totalMeters: Double = 0.0,
    var speed: Double = 0.0,
    var miDSpeed: Double = 0.0,
    var pointDate: String? = null,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var height: Double = 0.0,
    var course: Double = 0.0,
    var yaw: Double = 0.0,
    var lateral: Double = 0.0,
    var alertType: String? = null,
    var alertValue: Double = 0.0,
    var speedType: String? = null,
    var speedLimit: Int = 0,
    var phoneUsage: Boolean = false,
    var cornering: Boolean = false
)
