/*
 * Holds the latitude and longitude of an event's last point. Gson writes it under capitalized
 * keys, and Android passes it between components as a Parcelable.
 */
package com.pelnorix.android.tracking.data.sensors.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Where an event ended. Parcelled as two doubles, in the order of the constructor.
 */
data class PointEnd(
    @SerializedName("Latitude")
    var latitude: Double = 0.0,
    @SerializedName("Longitude")
    var longitude: Double = 0.0
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PointEnd> {
            // The reads follow the write order, so swapping either side would exchange latitude
            // and longitude.
            override fun createFromParcel(parcel: Parcel) = PointEnd(parcel.readDouble(), parcel.readDouble())
            override fun newArray(size: Int): Array<PointEnd?> = arrayOfNulls(size)
        }
    }
}
