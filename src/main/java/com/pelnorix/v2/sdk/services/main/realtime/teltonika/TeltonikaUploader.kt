/*
 * Uploads real-time points over a TCP socket one point at a time. upload queues the batch, opens a
 * new socket, sends an IMEI registration packet, and then writes each encoded point and waits for
 * an acknowledgement. clearSocket ends every attempt: it closes the socket, reports acknowledged
 * points as sent and the rest as failed, and then resets the queue and the callback.
 */
package com.pelnorix.v2.sdk.services.main.realtime.teltonika

import com.pelnorix.v2.sdk.model.databaseRTD.models.RTDPointDataDb
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.realtime.protocol.Protocol
import com.pelnorix.v2.sdk.model.realtime.protocol.Uploader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections

internal class TeltonikaUploader(private val settings: SdkSettings) : Uploader<RTDPointDataDb> {
    private val TAG = "TeltonikaUploader"
    /**
     * Kept from upload until clearSocket, so whichever step ends the attempt can reach the current
     * batch's callback.
     */
    private var callback: ((List<RTDPointDataDb>, Boolean, Throwable?) -> Unit)? = null

    @Volatile
    private var socket: Socket? = null

    private val queue = Collections.synchronizedList(mutableListOf<RTDPointDataDb>())
    /**
     * Holds the points the server has acknowledged in the current attempt.
     */
    private val uploaded = mutableListOf<RTDPointDataDb>()

    private val protocol: Protocol<RTDPointDataDb, ByteArray> = TeltonikaProtocol()

    // Ready as soon as the previous batch has been drained from the queue
    @Volatile
    private var readyToSend = true
        @Synchronized get() = queue.isEmpty()

    override val isReadyToSend: Boolean
        get() = readyToSend

    @Synchronized
    fun createSocket(): Boolean {
        try {
            socket = Socket()
            // A read that gets nothing within ten seconds throws, and the attempt then ends
            // through clearSocket.
            socket!!.soTimeout = 10000
            socket!!.connect(InetSocketAddress(settings.rtdServer, settings.rtdPort))
            return true
        } catch (e: Exception) {
            clearSocket(e)
        }
        return false
    }

    @Synchronized
    fun clearSocket(exception: Throwable? = null) {
        socket?.close()
        socket = null
        callback?.invoke(uploaded, true, exception)
        // The failed list is reported only if points remain or an error occurred. A clean finish
        // therefore makes one call, with every point marked as sent and a null error.
        callback?.also { if (queue.isNotEmpty() || exception != null) it.invoke(queue.toList(), false, exception) }
        callback = null
        uploaded.clear()
        queue.clear()
        readyToSend = true
    }

    @Synchronized
    override fun upload(
            items: Array<RTDPointDataDb>,
            callback: (List<RTDPointDataDb>, Boolean, Throwable?) -> Unit): Boolean {
        if (!readyToSend) return false
        this.callback = callback
        items.forEach {
            queue.add(it)
        }
        // If connecting or registering fails, clearSocket has already reported the queued points
        // as failed before false is returned.
        if (!createSocket()) return false
        if (!sendIMEI()) return false
        sendPoints()
        return true
    }

    private fun sendIMEI(): Boolean {
        try {
            val imei = settings.imei
            // Registration packet: two-byte length followed by the IMEI characters
            val byteArray = ByteArray(imei.length + 2)
            byteArray[0] = 0x00
            byteArray[1] = imei.length.toByte()
            imei.forEachIndexed { index, c -> byteArray[index + 2] = c.toByte() }
            writeData(byteArray)
            if (readData(1).last().toInt() == 0x1) return true
            throw Exception("Teltonika registration error")
        } catch (e: Exception) {
            clearSocket(e)
        }
        return false
    }

    @Synchronized
    private fun sendPoints() {
        try {
            while (queue.isNotEmpty()) {
                val firstPoint = queue[0]
                val encodedData = protocol.encode(firstPoint)
                writeData(encodedData)
                // Each point is answered with four bytes, and only a last byte of 0x01 counts as
                // accepted. Any other value throws, and the points still queued are reported as
                // failed.
                val response = readData(4)
                if (response.last().toInt() == 0x1) {
                    uploaded.add(queue.removeAt(0))
                } else {
                    throw Exception("Teltonika sending error: $firstPoint, encoded: ${encodedData.contentToString()}, result:${response.contentToString()}")
                }
            }
            clearSocket()
        } catch (e: Exception) {
            clearSocket(e)
        }
    }

    @Synchronized
    private fun writeData(bytes: ByteArray) {
        socket?.getOutputStream()?.write(bytes)
        socket?.getOutputStream()?.flush()
    }

    @Synchronized
    fun readData(size: Int): ByteArray {
        val buffer = ByteArray(size)
        socket?.getInputStream()?.read(buffer)
        return buffer
    }
}
