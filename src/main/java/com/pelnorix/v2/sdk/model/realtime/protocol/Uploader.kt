package com.pelnorix.v2.sdk.model.realtime.protocol

/**
 * Sends a batch of items; the callback reports which items were sent (true) or not (false).
 */
interface Uploader<T> {
    val isReadyToSend: Boolean

    fun upload(items: Array<T>, callback: (List<T>, Boolean, Throwable?) -> Unit): Boolean
}
