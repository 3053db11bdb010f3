/*
 * Wraps the older BluetoothAdapter.startLeScan/stopLeScan API and turns each advertisement it
 * receives into a one-element ElmDevice array passed to resultBlock. startScan and postStopLeScan
 * both fetch the adapter and then get the callback from getLeScanCallback, which creates it once
 * and caches it in scanCallback. Because the same callback object is used in both calls,
 * stopLeScan can find and stop the scan that startLeScan began. Exceptions thrown by the platform
 * are logged and not rethrown, and a missing adapter makes either call return silently.
 */
package com.pelnorix.v2.sdk.services.bluetooth

import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.pelnorix.v2.sdk.services.main.elm.BluetoothUtils
import com.pelnorix.v2.sdk.services.main.elm.ElmDevice
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

class JellyBeanScanner(val context: Context,
                       private val resultBlock: (elmDevices: Array<ElmDevice?>) -> Unit) {
    val TAG = "JellyBeanScanner"

    /*
     *
     * Public methods
     *
     */

    fun startScan() {
        postStartLeScan()
    }

    /*
     *
     * Private methods
     *
     */

    /*
        Helpers
     */

    private fun postStartLeScan() {
        // A null adapter ends the call here without any log entry, so the caller cannot tell that
        // no scan started.
        val bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context) ?: return
        val leScanCallback = getLeScanCallback()

        try {
            bluetoothAdapter.startLeScan(leScanCallback)
        } catch (e: Exception) {
            // We encountered an Android internal exception calling a bluetooth method.
            SdkLogger.sdkLogger?.fatal(context, ModulesPrefixes.BLE, TAG, "Internal Android exception in startLeScan()")
        }
    }

    fun postStopLeScan() {
        val bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context) ?: return
        val leScanCallback = getLeScanCallback()

        try {
            bluetoothAdapter.stopLeScan(leScanCallback)
        } catch (e: Exception) {
            // We encountered an Android internal exception calling a bluetooth method.
            SdkLogger.sdkLogger?.fatal(context, ModulesPrefixes.BLE, TAG, "Internal Android exception in stopLeScan(), e=$e")
        }
    }

    /*
        Getter functions
     */

    var scanCallback: BluetoothAdapter.LeScanCallback? = null

    fun getLeScanCallback(): BluetoothAdapter.LeScanCallback {
        // This if has no braces, so it guards only the assignment below; the return further down
        // always runs, and scanCallback is non-null by the time it does.
        if (scanCallback == null)

            scanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
                SdkLogger.sdkLogger?.debug(context, ModulesPrefixes.ELM, TAG, "got record")
                val elmDevice = ElmDevice()
                elmDevice.device = device
                elmDevice.rssi = rssi
                elmDevice.deviceName = device.name
                elmDevice.deviceMacAddress = device.address

                // Each callback delivers a fresh array holding exactly one device, so resultBlock
                // is called once per received advertisement.
                resultBlock(arrayOf(elmDevice))
            }

        return scanCallback!!
    }
}
