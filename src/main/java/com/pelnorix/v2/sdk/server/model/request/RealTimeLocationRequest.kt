/*
 * Location sample whose coordinates, horizontal accuracy and GPS time are required; only
 * AccuracyVertical defaults to null.
 */
package com.pelnorix.v2.sdk.server.model.request

data class RealTimeLocationRequest(
    val Latitude: Double,
    val Longitude: Double,
    val AccuracyHorizontal: Float,
    val AccuracyVertical: Float? = null,
    val GpsTime: String
)
