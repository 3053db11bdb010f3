package com.pelnorix.v2.sdk.services.main.elm.managers

import com.pelnorix.v2.sdk.services.main.elm.ElmDevice

/** Why scanning for or linking an ELM adapter failed. */
enum class ElmLinkingError {
    SCAN_ERROR_ELM_NOT_FOUND,
    SCAN_ERROR_NO_MASKS,
    SCAN_ERROR_ALREADY_SCANNING,
    SCAN_ERROR_ALREADY_STOPPED,
    SCAN_ERROR_BLUETOOTH_OFF,
    SCAN_ERROR_BLE_API,
    SCAN_ERROR_UNKNOWN,
    SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE,
    SERVER_ERROR_UNKNOWN,
    VEHICLE_NOT_SUPPORTED,
    VEHICLE_PIDS_NOT_DETECTED,
    DEVICE_INITIALIZE_FAILED
}

/** The host's callbacks for VehicleElmManager.getElmDevices and connectAndRegisterDevice. */
interface ElmLinkingListener {
    /** The adapters found whose names match the server's masks. */
    fun onScanningComplete(devices: List<ElmDevice>)

    fun onScanningFailed(error: ElmLinkingError)

    fun onLinkingComplete(vehicleToken: String, elmMac: String)

    fun onLinkingFailed(error: ElmLinkingError)
}

/** The host's callbacks for the adapter's connection. */
interface ElmStateListener {
    fun onConnectionStateChange(elmDevice: ElmDevice)

    /** A stored adapter is being listened for again. */
    fun onElmRestored(elmDevice: ElmDevice)
}
