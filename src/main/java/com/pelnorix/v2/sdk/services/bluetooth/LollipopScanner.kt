/*
 * Runs a low-power BLE scan through BluetoothLeScanner and converts each result into ElmDevice
 * entries for resultBlock. startScan first checks the adapter state. If Bluetooth is not on, it
 * sends a local SCAN_FAILED_ACTION broadcast with the bluetooth-off error and returns; otherwise
 * it builds the settings and calls postStartLeScan. The scanner and the ScanCallback are cached in
 * mScanner and leScanCallback, so postStopLeScan stops the same scan that was started. Scan
 * failures reported by the platform go out as the same local broadcast, carrying the platform's
 * error code, and exceptions from platform calls are logged rather than propagated.
 */
package com.pelnorix.v2.sdk.services.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnorix.v2.sdk.services.main.elm.BluetoothUtils
import com.pelnorix.v2.sdk.services.main.elm.ElmDevice
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

class LollipopScanner(
    val context: Context,
    private val resultBlock: (elmDevices: Array<ElmDevice?>) -> Unit
) {
    val TAG = "LollipopScanner"
    val RUUVI_LAYOUT = "m:0-2=0499,i:4-19,i:20-21,i:22-23,p:24-24"
    val IBEACON_LAYOUT =
        "m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"


    /***
     *  Public methods
     */
    fun startScan() {
        // Don't scan if Bluetooth is off; report the failure instead
        if (!isBluetoothOn()) {
            // LocalBroadcastManager delivers this only to receivers registered in the same process
            // for SCAN_FAILED_ACTION; they read the cause from SCAN_FAILED_ERROR_EXTRA.
            val intent = Intent(BleScanner.SCAN_FAILED_ACTION)
            intent.putExtra(BleScanner.SCAN_FAILED_ERROR_EXTRA, BleScanner.SCAN_ERROR_BLUETOOTH_OFF)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            SdkLogger.sdkLogger?.error(
                context,
                ModulesPrefixes.BLE,
                TAG,
                "Not starting scan because bluetooth is off"
            )
            return
        }

        // An empty filter list applies no filtering, so every advertisement the scan sees is
        // passed to the callback.
        val filterList: List<ScanFilter> = ArrayList()
        SdkLogger.sdkLogger?.info(
            context,
            ModulesPrefixes.BLE,
            TAG,
            "starting filtered scan in SCAN_MODE_LOW_POWER"
        )
        val builder = ScanSettings.Builder()
        // Low-power mode scans less often to save battery, so results can arrive with noticeable
        // delay.
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)

        val settings = builder.build()

        // The scan starts only when build() returned a settings object.
        settings?.let {
            postStartLeScan(filterList, it)
        }
    }

    /*
     * Private methods
     */

    /*
        Helpers
    */

    private fun isBluetoothOn(): Boolean {
        try {
            val bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context)
            // A null adapter and any state other than STATE_ON, including the turning-on and
            // turning-off states, both count as off.
            return bluetoothAdapter != null && bluetoothAdapter.state == BluetoothAdapter.STATE_ON
        } catch (e: SecurityException) {
            SdkLogger.sdkLogger?.fatal(
                context,
                ModulesPrefixes.BLE,
                TAG,
                "SecurityException checking if bluetooth is on"
            )
            // Returning false here makes startScan report bluetooth-off and makes postStopLeScan
            // skip stopping.
            return false
        }

    }

    private fun postStartLeScan(
        filterList: List<ScanFilter?>?,
        settings: ScanSettings
    ) {
        // getScanner has already logged its failure, so a null scanner ends the start silently.
        val scanner = getScanner() ?: return
        val leScanCallback = getScanCallback()

        try {
            // The cached callback passed here is the key that stopScan later uses to find this
            // scan.
            scanner.startScan(filterList, settings, leScanCallback)
        } catch (e: IllegalStateException) {
            // Guard against
            // java.lang.IllegalStateException: BluetoothAdapter is not turned ON
            SdkLogger.sdkLogger?.warn(
                context,
                ModulesPrefixes.BLE,
                TAG,
                "Cannot start scan. Bluetooth may be turned off."
            )
        } catch (e: NullPointerException) {
            // Guard against internal NPE thrown in Android code.
            SdkLogger.sdkLogger?.fatal(
                context,
                ModulesPrefixes.BLE,
                TAG,
                "Cannot start scan. Unexpected NPE., e=$e"
            )
        } catch (e: SecurityException) {
            SdkLogger.sdkLogger?.fatal(
                context,
                ModulesPrefixes.BLE,
                TAG,
                "Cannot start scan. Security Exception"
            )
        }
    }

    /**
     * Public entry point for stopping. It repeats the Bluetooth-on check so that stopScan is not
     * called while the adapter is off.
     */
    fun postStopLeScan() {
        // Do nothing but log if Bluetooth is off
        if (!isBluetoothOn()) {
            SdkLogger.sdkLogger?.error(
                context,
                ModulesPrefixes.BLE,
                TAG,
                "Not stopping scan because bluetooth is off"
            )
            return
        }
        val scanner = getScanner() ?: return

        // This must return the same object given to startScan; a new instance would leave the
        // running scan active.
        val leScanCallback = getScanCallback()

        try {
            SdkLogger.sdkLogger?.debug(
                context,
                ModulesPrefixes.BLE,
                TAG,
                "Stopping LE scan on scan handler"
            )
            scanner.stopScan(leScanCallback)
        } catch (e: IllegalStateException) {
            // Guard against
            // java.lang.IllegalStateException: BluetoothAdapter is not turned ON
            SdkLogger.sdkLogger?.warn(
                context,
                ModulesPrefixes.BLE,
                TAG,
                "Cannot stop scan. Bluetooth may be turned off."
            )
        } catch (e: NullPointerException) {
            // Guard against internal NPE thrown in Android code.
            SdkLogger.sdkLogger?.fatal(
                context,
                ModulesPrefixes.BLE,
                TAG,
                "Cannot stop scan. Unexpected NPE."
            )
        } catch (e: SecurityException) {
            SdkLogger.sdkLogger?.fatal(
                context,
                ModulesPrefixes.BLE,
                TAG,
                "Cannot stop scan.  Security Exception"
            )
        }
    }

    /*
        Getters
    */

    var mScanner: BluetoothLeScanner? = null
    private fun getScanner(): BluetoothLeScanner? {
        try {
            // Once set, mScanner is returned without asking the adapter again.
            if (mScanner == null) {
                SdkLogger.sdkLogger?.info(context, ModulesPrefixes.BLE, TAG, "Making new Android L scanner")
                val bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context)
                // The safe call leaves mScanner null when there is no adapter; the check below
                // logs that case.
                mScanner = bluetoothAdapter?.bluetoothLeScanner

                if(mScanner == null) {
                    SdkLogger.sdkLogger?.fatal(context, ModulesPrefixes.BLE, TAG, "Failed to make new Android L scanner")
                }
            }
        } catch (e: SecurityException) {
            SdkLogger.sdkLogger?.fatal(context, ModulesPrefixes.BLE, TAG, "SecurityException making new Android L scanner")
        }

        // Returns null when no scanner could be obtained, including after a SecurityException with
        // nothing cached.
        return mScanner
    }

    var leScanCallback: ScanCallback? = null

    /**
     * Creates the callback once and then returns the cached instance.
     * stopScan only stops the scan started with that same object.
     */
    private fun getScanCallback(): ScanCallback {
        // This if has no braces, so it guards only the assignment; the final return always runs
        // with a non-null value.
        if (leScanCallback == null)

            leScanCallback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, scanResult: ScanResult) {
                    SdkLogger.sdkLogger?.debug(context, ModulesPrefixes.BLE, TAG, "got record")
                    // The service UUIDs are only logged; they do not affect which results are
                    // reported.
                    if (scanResult.scanRecord?.serviceUuids != null) {
                        for (uuid in scanResult.scanRecord!!.serviceUuids) {
                            SdkLogger.sdkLogger?.debug(context, ModulesPrefixes.BLE, TAG, "with service uuid: $uuid")
                        }
                    }
                    // A single result becomes a one-element array, so resultBlock always receives
                    // an array whatever the delivery path.
                    resultBlock(handleResult(scanResult))
                }

                override fun onBatchScanResults(results: MutableList<ScanResult>) {
                    SdkLogger.sdkLogger?.debug(context, ModulesPrefixes.BLE, TAG, "got batch records")
                    // The batch list is spread into handleResult and becomes one array with the
                    // same order and length, so resultBlock is called once for the whole batch.
                    resultBlock(handleResult(*results.toTypedArray()))
                }

                override fun onScanFailed(errorCode: Int) {
                    // The broadcast is sent before the log entry and carries the raw errorCode, so
                    // receivers see the platform value unchanged.
                    val intent = Intent(BleScanner.SCAN_FAILED_ACTION)
                    intent.putExtra(BleScanner.SCAN_FAILED_ERROR_EXTRA, errorCode)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                    // These names are ScanCallback's constants, in scope inside the anonymous
                    // subclass; any code not listed, such as one added by a newer platform, falls
                    // through to the else branch.
                    when (errorCode) {
                        SCAN_FAILED_ALREADY_STARTED -> SdkLogger.sdkLogger?.error(
                            context,
                            ModulesPrefixes.BLE,
                            TAG,
                            "Scan failed: a BLE scan with the same settings is already started by the app"
                        )
                        SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> SdkLogger.sdkLogger?.error(
                            context,
                            ModulesPrefixes.BLE,
                            TAG,
                            "Scan failed: app cannot be registered"
                        )
                        SCAN_FAILED_INTERNAL_ERROR -> SdkLogger.sdkLogger?.error(
                            context,
                            ModulesPrefixes.BLE,
                            TAG,
                            "Scan failed: internal error"
                        )
                        SCAN_FAILED_FEATURE_UNSUPPORTED -> SdkLogger.sdkLogger?.error(
                            context,
                            ModulesPrefixes.BLE,
                            TAG,
                            "Scan failed: power optimized scan feature is not supported"
                        )
                        else -> SdkLogger.sdkLogger?.error(
                            context,
                            ModulesPrefixes.BLE,
                            TAG,
                            "Scan failed with unknown error (errorCode=$errorCode)"
                        )
                    }
                }
            }


        return leScanCallback!!
    }

    /**
    Create an array of ElmDevices used for event handling and processing
     */
    private fun handleResult(vararg scanResult: ScanResult): Array<ElmDevice?> {
        // The array is sized to the input and every index is filled below, so it holds no nulls
        // despite its nullable element type; for example, three results give three devices at
        // indexes 0, 1 and 2.
        val elmDevices = arrayOfNulls<ElmDevice>(scanResult.size)
        for (i in scanResult.indices) {
            val elmDevice = ElmDevice()
            elmDevice.device = scanResult[i].device
            elmDevice.rssi = scanResult[i].rssi
            // Name and address are copied from the result's device at this moment, next to the
            // device object itself.
            elmDevice.deviceName = scanResult[i].device.name
            elmDevice.deviceMacAddress = scanResult[i].device.address
            elmDevices[i] = elmDevice
        }
        return elmDevices
    }
}
