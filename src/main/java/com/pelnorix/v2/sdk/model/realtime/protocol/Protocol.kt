package com.pelnorix.v2.sdk.model.realtime.protocol

/**
 * Encodes one item into the form a protocol puts on the wire.
 */
interface Protocol<I, O> {
    fun encode(item: I): O
}
