/*
 * Looks up the device's Bluetooth adapter once through the system BluetoothManager and keeps it in
 * a shared field for later calls. Errors during the lookup are logged under the BLE module instead
 * of being thrown. isBluetoothEnabled builds on that lookup.
 */
package com.pelnorix.v2.sdk.services.main.elm

import android.content.Context
import android.util.Log

import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

object BluetoothUtils {
    private val TAG = BluetoothUtils::class.java.simpleName

    /**
     * Public mutable cache: once it is non-null it is returned without another lookup, while a
     * null value makes the next call try again.
     */
    var mBluetoothAdapter: android.bluetooth.BluetoothAdapter? = null

    fun getBluetoothAdapter(context: Context): android.bluetooth.BluetoothAdapter? {
        try {
            if (mBluetoothAdapter == null) {
                // Uses the application context, whichever context the caller passed.
                val bluetoothManager = context.applicationContext
                    .getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager

                mBluetoothAdapter = bluetoothManager.adapter

                if (mBluetoothAdapter == null) {
                    Log.w(TAG, "Failed to construct a BluetoothAdapter")
                }
            }
        } catch (ncdfe: NoClassDefFoundError) {
            SdkLogger.sdkLogger?.error(
                context = context,
                module = ModulesPrefixes.BLE,
                tag = TAG,
                message = "Cannot construct bluetooth adapter. NoClassDefFoundError"
            )
        } catch (e: SecurityException) {
            SdkLogger.sdkLogger?.error(
                context = context,
                module = ModulesPrefixes.BLE,
                tag = TAG,
                message = "Cannot construct bluetooth adapter. Security Exception"
            )
        } catch (e: RuntimeException) {
            SdkLogger.sdkLogger?.error(
                context = context,
                module = ModulesPrefixes.BLE,
                tag = TAG,
                message = "Cannot construct bluetooth adapter. Runtime Exception"
            )
        }
        return mBluetoothAdapter
    }

    fun isBluetoothEnabled(context: Context): Boolean {
        // A missing adapter counts as disabled.
        val bluetoothAdapter = getBluetoothAdapter(context) ?: return false
        return bluetoothAdapter.isEnabled
    }
}
