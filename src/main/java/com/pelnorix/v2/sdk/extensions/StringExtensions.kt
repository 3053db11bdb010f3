/*
 * Hex string helpers: decode to okio bytes, and left-pad with zeros.
 */
package com.pelnorix.v2.sdk.extensions

import okio.ByteString
import okio.ByteString.Companion.decodeHex

fun String.toByteString(): ByteString {
    return this.decodeHex()
}

/**
 * "abc".appendZeros(2) pads to 4 chars, giving "0abc"; longer input is returned unchanged.
 */
fun String.appendZeros(bytes: Int): String {
    val symbols = bytes * 2 - this.length
    var prefix = ""
    for (i in 0 until symbols) {
        prefix += "0"
    }
    return (prefix + this)
}
