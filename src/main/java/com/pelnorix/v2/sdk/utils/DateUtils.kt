/*
 * Holds shared SimpleDateFormat patterns for display, logs and file names, and converts between
 * epoch milliseconds and ISO-8601 server strings. The methods are synchronized on the object
 * because SimpleDateFormat keeps mutable state.
 */
package com.pelnorix.v2.sdk.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    /**
     * Puts the day before the month and uses a 12-hour clock with an AM/PM marker.
     */
    val longDateFormat = SimpleDateFormat(
        "yyyy dd MM, hh:mm:ss a",
        Locale.CANADA
    )
    val serverDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss ZZ", Locale.US)
    val logsDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZ", Locale.US)
    val fullFormatter = SimpleDateFormat("yyyy-MM-dd-HH", Locale.US)
    /**
     * HH is a 24-hour field, yet the trailing a still appends the AM/PM marker.
     */
    val shortLogFormatter = SimpleDateFormat("HH:mm:ss.SSS a", Locale.US)
    val filenameLogFormatter = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US)

    @Synchronized
    fun format(time: Long, dateFormat: SimpleDateFormat): String {
        return dateFormat.format(Date(time))
    }

    @Synchronized
    fun convertTimeToServerFormat(time: Long): String {
        // Builds a new formatter on each call. Unlike serverDateFormat, there is no space before
        // the RFC 822 offset, such as "-0800".
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US).format(
                Date(time)
            )
    }

    /**
     * Parses an ISO-8601 time, first with milliseconds and then without them.
     */
    @Synchronized
    @Throws(ParseException::class)
    fun parseServerTime(isoTime: String): Long {
        // XXX accepts "Z" or an offset written like "+02:00".
        val withMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        val withoutMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        return try {
            withMillis.parse(isoTime)!!.time
        } catch (e: Exception) {
            // Runs only after the first parse fails. If this parse also fails, its ParseException
            // reaches the caller.
            withoutMillis.parse(isoTime)!!.time
        }
    }
}
