/*
 * A Parcelable holder for a Bluetooth device, its signal strength, a connected flag, its name and
 * its MAC address. Equality and hashing use only the MAC address, so copies of the same device
 * compare as equal.
 */
package com.pelnorix.v2.sdk.services.main.elm

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable

class ElmDevice() : Parcelable {
    var device: BluetoothDevice? = null
    var rssi: Int = 0
    var connectedState: Boolean = false
    var deviceName: String? = null
    var deviceMacAddress: String? = null

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        device = parcel.readParcelable(BluetoothDevice::class.java.classLoader)
        rssi = parcel.readInt()
        connectedState = parcel.readByte() != 0.toByte()
        deviceName = parcel.readString()
        deviceMacAddress = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(device, flags)
        parcel.writeInt(rssi)
        // The Boolean is stored as a byte, 1 or 0, and read back as true for any nonzero byte.
        parcel.writeByte(if (connectedState) 1 else 0)
        parcel.writeString(deviceName)
        parcel.writeString(deviceMacAddress)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ElmDevice

        // Only the MAC is compared, so two instances that both have a null MAC are equal.
        if (deviceMacAddress != other.deviceMacAddress) return false

        return true
    }

    override fun hashCode(): Int {
        // Matches equals: a null MAC hashes to 0.
        return deviceMacAddress?.hashCode() ?: 0
    }

    /**
     * The companion object is named CREATOR so the Parcelable machinery can find this factory.
     */
    companion object CREATOR : Parcelable.Creator<ElmDevice> {
        override fun createFromParcel(parcel: Parcel): ElmDevice {
            return ElmDevice(parcel)
        }

        override fun newArray(size: Int): Array<ElmDevice?> {
            return arrayOfNulls(size)
        }
    }
}
