/*
 * Packs a speed violation (date, latitude, long, yourSpeed, speedLimit) into an Android Parcel and
 * back; writeToParcel and Creator must agree on field order and types.
 */
package com.pelnorix.v2.sdk

import android.os.Parcel
import android.os.Parcelable

data class SpeedViolation(val date: Long, val latitude: Double, val long: Double, val yourSpeed: Float, val speedLimit: Float) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeLong(date)
            writeDouble(latitude)
            writeDouble(long)
            writeFloat(yourSpeed)
            writeFloat(speedLimit)
        }
    }

    class Creator : Parcelable.Creator<SpeedViolation> {
        override fun createFromParcel(parcel: Parcel): SpeedViolation = parcel.run { SpeedViolation(readLong(),readDouble(),readDouble(),readFloat(),readFloat()) }
        override fun newArray( size: Int): Array<SpeedViolation?> { return arrayOfNulls(size) }
    }

    companion object{
        /**
         * JvmField exposes CREATOR as a static field, which Android looks up by name when
         * unparcelling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SpeedViolation> = Creator()

    }

}
