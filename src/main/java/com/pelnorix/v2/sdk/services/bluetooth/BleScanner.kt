/*
 * Runs one BLE scan at a time. startElmScan empties the result set and starts either the Lollipop
 * or the Jelly Bean scanner. Both scanners report batches through the same collect callback into
 * found, and stopScan asks that same scanner to stop. found is locked on itself because scanner
 * callbacks add to it while getElmResult copies it.
 */
package com.pelnorix.v2.sdk.services.bluetooth

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnorix.v2.sdk.services.main.elm.ElmDevice
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

/**
 * Scans for BLE devices with the scanner of the API level and keeps each device found once (by MAC) until the next
 * scan starts. Failures go out as the local broadcast SCAN_FAILED_ACTION with the code in SCAN_FAILED_ERROR_EXTRA.
 */
class BleScanner(private val context: Context) {
    private val tag = "BleScanner"
    /**
     * Insertion-ordered, so getElmResult lists devices in the order they were first seen.
     * Duplicates are judged by ElmDevice's equality.
     */
    private val found = linkedSetOf<ElmDevice>()
    private var isScanning = false
    /**
     * Null slots in a batch are dropped, and a device already in the set is not added a second
     * time.
     */
    private val collect: (Array<ElmDevice?>) -> Unit = { devices -> synchronized(found) { devices.filterNotNull().forEach { found.add(it) } } }
    /**
     * Built on first use, so only the scanner for the running API level is ever created.
     */
    private val lollipopScanner by lazy { LollipopScanner(context, collect) }
    private val jellyBeanScanner by lazy { JellyBeanScanner(context, collect) }

    fun startElmScan() {
        // Starting while a scan runs does not restart it. It only broadcasts
        // SCAN_ERROR_ALREADY_SCANNING (101).
        if (isScanning) return broadcastFailure(SCAN_ERROR_ALREADY_SCANNING)
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.BLE, tag, "startElmScan")
        synchronized(found) { found.clear() }
        isScanning = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) lollipopScanner.startScan() else jellyBeanScanner.startScan()
    }

    fun stopScan() {
        if (!isScanning) return broadcastFailure(SCAN_ERROR_ALREADY_STOPPED)
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.BLE, tag, "stopScan, found ${found.size}")
        isScanning = false
        // found is not cleared here, so getElmResult still returns this scan's devices after
        // stopping until the next start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) lollipopScanner.postStopLeScan() else jellyBeanScanner.postStopLeScan()
    }

    fun getElmResult(): Array<ElmDevice> = synchronized(found) { found.toTypedArray() }

    private fun broadcastFailure(errorCode: Int) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(SCAN_FAILED_ACTION).putExtra(SCAN_FAILED_ERROR_EXTRA, errorCode))
    }

    companion object {
        const val SCAN_FAILED_ACTION = "com.pelnorix.v2.sdk.services.bluetooth.SCAN_FAILED_ACTION"
        const val SCAN_FAILED_ERROR_EXTRA = "com.pelnorix.v2.sdk.services.bluetooth.SCAN_FAILED_ERROR_EXTRA"

        /** Apart from ScanCallback's SCAN_FAILED_* codes (1 to 6). */
        const val SCAN_ERROR_ALREADY_SCANNING = 101
        const val SCAN_ERROR_ALREADY_STOPPED = 102
        const val SCAN_ERROR_BLUETOOTH_OFF = 103
    }
}
