package com.pelnorix.android.tracking.data.sensors.models

/**
 * Three axis values of one sensor reading, as the driving engine takes and returns them.
 */
data class Vector(val x: Double, val y: Double, val z: Double)
