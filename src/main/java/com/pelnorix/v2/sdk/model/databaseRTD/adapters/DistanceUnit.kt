package com.pelnorix.v2.sdk.model.databaseRTD.adapters

/**
 * A unit of the RTD radius settings, with its length in meters (the unit they are stored in).
 */
enum class DistanceUnit(val meters: Float) {
    Meters(1f),
    Kilometers(1000f)
}
