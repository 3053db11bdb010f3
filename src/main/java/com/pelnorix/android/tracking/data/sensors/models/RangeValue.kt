package com.pelnorix.android.tracking.data.sensors.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Spread of one value over an event or a sample window: max, 95 %, median, 5 % and min.
 * Parcelled as five doubles, in the order of the constructor.
 */
data class RangeValue(
    @SerializedName("Max")
    var max: Double = 0.0,
    @SerializedName("Quantile95")
    var quantile_95: Double = 0.0,
    @SerializedName("Median")
    var median: Double = 0.0,
    @SerializedName("Quantile05")
    var quantile_05: Double = 0.0,
    @SerializedName("Min")
    var min: Double = 0.0
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(max)
        parcel.writeDouble(quantile_95)
        parcel.writeDouble(median)
        parcel.writeDouble(quantile_05)
        parcel.writeDouble(min)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RangeValue> {
            override fun createFromParcel(parcel: Parcel) =
                RangeValue(parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readDouble())
            override fun newArray(size: Int): Array<RangeValue?> = arrayOfNulls(size)
        }
    }
}
