/*
 * A stand-in for an ELM327 OBD-II adapter with a BLE serial port, written from the SDK's callers
 * (BleConnectionHandler and the OBD protocol it drives): it answers AT and OBD commands as an ELM327
 * on a CAN car would, from the vehicle values it is given. Over Bluetooth it is one GATT service
 * with one write+notify characteristic (FFE0/FFE1) and its client configuration descriptor; attach()
 * puts it between a GATT and the app's callback, so once the app has enabled notifications in that
 * descriptor each written command is answered by notifications of at most 20 bytes, in order, on
 * the adapter's own thread. A test makes
 * the device visible with Robolectric's Bluetooth shadows (name, scan result from advertisement(),
 * a GATT connection interceptor that calls attach()).
 */
package elmadapter

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID
import java.util.concurrent.Executors

class Elm327Adapter(val name: String, val mac: String, var speedKmh: Int = 60, var rpm: Int = 2000, val vin: String = "1HGCM82633A004352") {

    /** Service 01 data bytes by PID; speed and rpm are read when asked. */
    private val pids: Map<Int, () -> List<Int>> = mapOf(
        0x04 to { listOf(0x66) }, 0x05 to { listOf(130) }, 0x0C to { listOf(rpm * 4 shr 8, rpm * 4 and 0xFF) },
        0x0D to { listOf(speedKmh) }, 0x0F to { listOf(65) }, 0x10 to { listOf(0x02, 0x58) }, 0x2F to { listOf(0x80) },
        0x51 to { listOf(0x01) }, 0xA6 to { listOf(0, 0x01, 0xE2, 0x40) })
    /** Notifications arrive one after another on one thread, as from the Bluetooth stack. */
    private val radio = Executors.newSingleThreadExecutor { Thread(it, "ELM327 $mac").apply { isDaemon = true } }
    private var echo = true
    private var spaces = true

    val service = BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        })
    }

    /** Flags and the complete local name, as the adapter advertises them. */
    fun advertisement(): ByteArray = byteArrayOf(2, 0x01, 0x06, (name.length + 1).toByte(), 0x09) + name.toByteArray()

    /** The reply to one command (without its CR), ending with the "\r\r>" prompt. */
    private fun answer(command: String): String {
        val cmd = command.uppercase().replace(" ", "")
        val lines = when {
            cmd == "ATZ" -> { echo = true; spaces = true; listOf("", "ELM327 v1.5") }
            cmd.startsWith("ATE") -> { echo = cmd.endsWith("1"); listOf("OK") }
            cmd.startsWith("ATS") && !cmd.startsWith("ATSP") -> { spaces = cmd.endsWith("1"); listOf("OK") }
            cmd.startsWith("ATL") || cmd.startsWith("ATSP") || cmd.startsWith("ATH") || cmd == "ATD" -> listOf("OK")
            cmd == "ATRV" -> listOf("12.6V")
            cmd == "ATDPN" -> listOf("A6")
            cmd == "03" -> listOf(bytes(0x43, 0x00))
            cmd == "0902" -> vinFrames()
            cmd.length == 4 && cmd.startsWith("01") -> service01(cmd.substring(2).toInt(16))
            cmd.startsWith("AT") -> listOf("?")
            else -> listOf("NO DATA")
        }
        return (if (echo) listOf(command) else emptyList<String>()).plus(lines).joinToString("\r") + "\r\r>"
    }

    /**
     * Forwards the GATT events to app, later and on the adapter's thread as the Bluetooth stack
     * does, and answers each write on the characteristic by notifying the reply while notifications
     * are enabled.
     */
    fun attach(app: BluetoothGattCallback): BluetoothGattCallback = object : BluetoothGattCallback() {
        @Volatile private var notifying = false

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = radio.execute { app.onConnectionStateChange(gatt, status, newState) }
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = radio.execute { app.onServicesDiscovered(gatt, status) }

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == CLIENT_CONFIG) notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            radio.execute { app.onDescriptorWrite(gatt, descriptor, status) }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val reply = answer(String(characteristic.value).trimEnd('\r'))
            radio.execute {
                app.onCharacteristicWrite(gatt, characteristic, status)
                if (notifying) reply.toByteArray().toList().chunked(20).forEach {
                    characteristic.value = it.toByteArray()
                    app.onCharacteristicChanged(gatt, characteristic)
                }
            }
        }
    }

    private fun service01(pid: Int): List<String> = when {
        pid % 0x20 == 0 -> {
            // Bit 1 (MSB) is PID pid+1; bit 32 says the next range has PIDs.
            val mask = (1..32).fold(0L) { m, i -> if (pid + i in pids || (i == 32 && pids.keys.any { it > pid + 32 })) m or (1L shl (32 - i)) else m }
            if (mask == 0L && pid > 0) listOf("NO DATA") else listOf(bytes(0x41, pid, *IntArray(4) { (mask shr (24 - 8 * it) and 0xFF).toInt() }))
        }
        pid in pids -> listOf(bytes(0x41, pid, *pids.getValue(pid)().toIntArray()))
        else -> listOf("NO DATA")
    }

    /** CAN multi-frame: the byte count, then frame 0 (49 02 01 and 3 characters) and 7 bytes a frame after it. */
    private fun vinFrames(): List<String> {
        val data = listOf(0x49, 0x02, 0x01) + vin.map { it.code }
        val frames = listOf(data.take(6)) + data.drop(6).chunked(7)
        return listOf("%03X".format(data.size)) + frames.mapIndexed { i, frame -> "$i: " + bytes(*frame.toIntArray()) }
    }

    private fun bytes(vararg b: Int) = b.joinToString(if (spaces) " " else "") { "%02X".format(it) }

    private companion object {
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
