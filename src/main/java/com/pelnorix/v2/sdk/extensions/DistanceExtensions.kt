package com.pelnorix.v2.sdk.extensions

import com.pelnorix.v2.sdk.model.databaseRTD.adapters.DistanceUnit

/**
 * This distance, given in [unit], in meters.
 */
fun Float.fromUnit(unit: DistanceUnit): Float = this * unit.meters
