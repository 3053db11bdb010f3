/*
 * Truncating decimal rounding for doubles.
 */
package com.pelnorix.v2.sdk.extensions

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * NaN gives 0.0; otherwise digits are cut toward negative infinity, e.g. 2.789.roundTo(2) gives
 * 2.78 and -2.781 gives -2.79.
 */
fun Double.roundTo(numFractionDigits: Int): Double {
    if (isNaN()) return 0.0
    var digits = "#."
    var i = 0
    while (i < numFractionDigits) {
        digits += "#"
        i++
    }
    val decimalFormat = DecimalFormat(digits, DecimalFormatSymbols(Locale.US))
    decimalFormat.roundingMode = RoundingMode.FLOOR
    return decimalFormat.format(this).replace(',', '.').toDouble()
}
