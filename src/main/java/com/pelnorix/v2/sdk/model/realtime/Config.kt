/*
 * Holds a time value and a distance value as mutable fields.
 */
package com.pelnorix.v2.sdk.model.realtime

data class Config(
    var timeConfig: Long,
    var distanceConfig:Float
)
