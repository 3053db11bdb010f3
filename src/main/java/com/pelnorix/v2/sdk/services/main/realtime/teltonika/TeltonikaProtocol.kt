package com.pelnorix.v2.sdk.services.main.realtime.teltonika

import android.hardware.SensorManager
import com.pelnorix.v2.sdk.model.databaseRTD.models.RTDPointDataDb
import com.pelnorix.v2.sdk.model.realtime.enums.RTDState
import com.pelnorix.v2.sdk.model.realtime.protocol.Protocol
import java.nio.ByteBuffer
import kotlin.math.roundToInt

/**
 * Encodes one point as a Teltonika AVL packet with codec 8 and one record:
 * preamble (4 zero bytes), data length (4), codec id 0x08, record count (1), the record, record
 * count again (1) and the CRC-16/IBM of codec id through the second count (4).
 * The record holds the timestamp (8), priority (1), the GPS element (longitude and latitude in
 * 1e-7 degrees, altitude, course, satellites, speed in km/h) and the IO element (event id, total
 * count and the 1-, 2-, 4- and 8-byte groups; the accelerations in mG).
 */
internal class TeltonikaProtocol : Protocol<RTDPointDataDb, ByteArray> {

    override fun encode(item: RTDPointDataDb): ByteArray {
        val io1 = mutableListOf(IO_MOVEMENT to if (item.status == RTDState.Moving.toString()) 1 else 0)
        item.batteryLevel?.let { io1.add(IO_BATTERY_LEVEL to it) }
        val io2 = mutableListOf(
            IO_ACC_X to milliG(item.accX),
            IO_ACC_Y to milliG(item.accY),
            IO_ACC_Z to milliG(item.accZ)
        )
        item.batteryVoltage?.let { io2.add(IO_BATTERY_VOLTAGE to it) }
        val io4 = listOf(IO_ODOMETER to item.odometer * 1000)

        val recordSize = 8 + 1 + 15 + 2 + (1 + io1.size * 2) + (1 + io2.size * 3) + (1 + io4.size * 5) + 1
        val data = ByteBuffer.allocate(1 + 1 + recordSize + 1)
        data.put(CODEC_8).put(1)
        data.putLong(item.deviceDT ?: System.currentTimeMillis())
        data.put(0) // priority: low
        data.putInt((item.longitude * 1e7).roundToInt())
        data.putInt((item.latitude * 1e7).roundToInt())
        data.putShort(item.altitude.roundToInt().toShort())
        data.putShort(item.course.roundToInt().toShort())
        data.put(item.satellitesCount.toByte())
        data.putShort(((item.speed ?: 0f) * 3.6f).roundToInt().toShort())
        data.put(0) // event io id: none
        data.put((io1.size + io2.size + io4.size).toByte())
        data.put(io1.size.toByte())
        io1.forEach { data.put(it.first.toByte()).put(it.second.toByte()) }
        data.put(io2.size.toByte())
        io2.forEach { data.put(it.first.toByte()).putShort(it.second.toShort()) }
        data.put(io4.size.toByte())
        io4.forEach { data.put(it.first.toByte()).putInt(it.second) }
        data.put(0) // no 8-byte values
        data.put(1)

        val body = data.array()
        return ByteBuffer.allocate(4 + 4 + body.size + 4)
            .putInt(0)
            .putInt(body.size)
            .put(body)
            .putInt(crc16(body))
            .array()
    }

    /** An acceleration in m/s² as thousandths of g, within the signed 2-byte field. */
    private fun milliG(value: Double?): Int =
        ((value ?: 0.0) / SensorManager.GRAVITY_EARTH * 1000).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())

    companion object {
        private const val CODEC_8: Byte = 0x08
        private const val IO_MOVEMENT = 240
        private const val IO_BATTERY_LEVEL = 113
        private const val IO_ACC_X = 17
        private const val IO_ACC_Y = 18
        private const val IO_ACC_Z = 19
        private const val IO_BATTERY_VOLTAGE = 67
        private const val IO_ODOMETER = 16

        /**
         * CRC-16/IBM (reflected polynomial 0xA001, initial value 0).
         */
        fun crc16(bytes: ByteArray): Int {
            var crc = 0
            for (b in bytes) {
                crc = crc xor (b.toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
            }
            return crc
        }
    }
}
