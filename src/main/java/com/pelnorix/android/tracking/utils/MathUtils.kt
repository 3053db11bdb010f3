package com.pelnorix.android.tracking.utils

object MathUtils {

    /** Meters per second to kilometers per hour: 25 m/s is 90 km/h. */
    fun meterToKilometerVelocity(metersPerSecond: Float): Double = metersPerSecond * 3.6
}
