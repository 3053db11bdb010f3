package com.pelnorix.v2.sdk.services.main.elm

/** UUIDs of the ELM327 BLE adapter's GATT service and characteristics, with names for the logs. */
object AllGattServices {
    private val names = mapOf(
        "00001800-0000-1000-8000-00805f9b34fb" to "Generic Access",
        "00001801-0000-1000-8000-00805f9b34fb" to "Generic Attribute",
        "0000ffe0-0000-1000-8000-00805f9b34fb" to "ELM327 Service"
    )

    fun lookup(uuid: String, defaultName: String): String = names[uuid] ?: defaultName
}

object AllGattCharacteristics {
    /** Commands are written to it, and the adapter's replies are notified on it. */
    const val ELM327_INPUT_COMMAND = "0000ffe1-0000-1000-8000-00805f9b34fb"
    const val ELM327_OUTPUT_RESULT = "0000ffe2-0000-1000-8000-00805f9b34fb"

    fun lookup(uuid: String, defaultName: String): String = when (uuid) {
        ELM327_INPUT_COMMAND -> "ELM327 Input Command"
        ELM327_OUTPUT_RESULT -> "ELM327 Output Result"
        else -> defaultName
    }
}

object AllGattDescriptors {
    const val CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"

    fun lookup(uuid: String, defaultName: String): String =
        if (uuid == CLIENT_CHARACTERISTIC_CONFIG) "Client Characteristic Configuration" else defaultName
}
