/*
 * Carries one sensor event's measurements (timing, speeds, three-axis accelerations, start and end
 * points, value ranges, reliability and an identifier) and converts them to JSON through Gson and
 * to and from Android Parcels. The JSON keys come from the SerializedName annotations, not the
 * property names. writeToParcel and Creator.createFromParcel must move the same fields in the same
 * order, and the reading side relies on the constructor's parameter order. The hand-written equals
 * and hashCode cover the same 24 properties, so equal events hash alike.
 */
package com.pelnorix.android.tracking.data.sensors.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * This class implements Event object which contain event data
 */
data class Event(
    @SerializedName("Type")
    var type: String? = null, //event type

    @SerializedName("TimeStart")
    var timeStart: Double = 0.0, //event start timestamp

    @SerializedName("Duration")
    var duration: Double = 0.0, //event duration

    @SerializedName("PureDuration")
    var pureDuration: Double = 0.0, //event pure duration

    @SerializedName("SpeedStart")
    var speedStart: Double = 0.0, //event start speed

    @SerializedName("SpeedStop")
    var speedStop: Double = 0.0, //event end speed

    @SerializedName("SpeedMedian")
    var speedMedian: Double = 0.0, //event median speed

    @SerializedName("PrevEventSpeed")
    var prevEventSpeed: Double = 0.0, //previous event speed

    @SerializedName("AccelerationDirect")
    var accelerationDirect: Double = 0.0, //event direct acceleration

    @SerializedName("AccelerationLateral")
    var accelerationLateral: Double = 0.0, //event lateral acceleration

    @SerializedName("AccelerationVertical")
    var accelerationVertical: Double = 0.0, //event vertical acceleration

    @SerializedName("AccelerationDirectEnd")
    var accelerationDirectEnd: Double = 0.0, //event direct end acceleration

    @SerializedName("AccelerationLateralEnd")
    var accelerationLateralEnd: Double = 0.0, //event lateral end acceleration

    @SerializedName("AccelerationVerticalEnd")
    var accelerationVerticalEnd: Double = 0.0, //event vertical end acceleration

    @SerializedName("PointStart")
    var pointStart: PointStart? = null, //event start point data

    @SerializedName("PointEnd")
    var pointEnd: PointEnd? = null, //event end point data

    @SerializedName("RangeDirect")
    var rangeDirect: RangeValue? = null, //event direct values range

    @SerializedName("RangeLateral")
    var rangeLateral: RangeValue? = null, //event lateral values range

    @SerializedName("RangeVertical")
    var rangeVertical: RangeValue? = null, //event vertical values range

    @SerializedName("Accuracy")
    var rangeAccuracy: RangeValue? = null, //event accuracy values range

    @SerializedName("Speed")
    var rangeSpeed: RangeValue? = null, //event speed values range

    @SerializedName("AccidentTrigger")
    var accidentTrigger: String? = null, //accident trigger

    @SerializedName("Reliability")
    var reliability: Double = 0.0, //event reliability

    @SerializedName("Id")
    var uuid: String? = null //event identifier
) : Parcelable {

    override fun toString(): String {
        // The uuid property is printed under the label "id", which matches its JSON key "Id"
        // rather than its Kotlin name.
        return "Event(type=$type, timeStart=$timeStart, duration=$duration, pureDuration=$pureDuration, speedStart=$speedStart, speedStop=$speedStop, speedMedian=$speedMedian, prevEventSpeed=$prevEventSpeed, accelerationDirect=$accelerationDirect, accelerationLateral=$accelerationLateral, accelerationVertical=$accelerationVertical, accelerationDirectEnd=$accelerationDirectEnd, accelerationLateralEnd=$accelerationLateralEnd, accelerationVerticalEnd=$accelerationVerticalEnd, pointStart=$pointStart, pointEnd=$pointEnd, rangeDirect=$rangeDirect, rangeLateral=$rangeLateral, rangeVertical=$rangeVertical, rangeAccuracy=$rangeAccuracy, rangeSpeed=$rangeSpeed, accidentTrigger=$accidentTrigger, reliability=$reliability, id=$uuid)"
    }

    // A fresh Gson instance per call serializes by reflection using the SerializedName keys, so
    // for example rangeAccuracy appears as "Accuracy" and uuid as "Id"; with Gson's default
    // settings, null properties such as an absent pointStart are left out of the output.
    fun toJson(): String = Gson().toJson(this)

    // Writes the two leading groups first (the type string, then the 13 doubles from timeStart to
    // accelerationVerticalEnd); the reader pulls them back positionally, so any reordering here
    // corrupts every later value.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeDouble(timeStart)
        parcel.writeDouble(duration)
        parcel.writeDouble(pureDuration)
        parcel.writeDouble(speedStart)
        parcel.writeDouble(speedStop)
        parcel.writeDouble(speedMedian)
        parcel.writeDouble(prevEventSpeed)
        parcel.writeDouble(accelerationDirect)
        parcel.writeDouble(accelerationLateral)
        parcel.writeDouble(accelerationVertical)
        parcel.writeDouble(accelerationDirectEnd)
        parcel.writeDouble(accelerationLateralEnd)
        parcel.writeDouble(accelerationVerticalEnd)

        // Each nullable nested object costs an int flag, and when present its own fields follow
        // inline, so the reader must consume exactly that many values before the next flag.
        if (pointStart == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            // The safe call only satisfies the compiler for a mutable property; the null case has
            // already been handled by the branch above.
            pointStart?.writeToParcel(parcel, flags)
        }

        if (pointEnd == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            pointEnd?.writeToParcel(parcel, flags)
        }

        // The five RangeValue properties use the same flag-then-body layout, in the order direct,
        // lateral, vertical, accuracy, speed, which is also the constructor's order.
        if (rangeDirect == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            rangeDirect?.writeToParcel(parcel, flags)
        }

        if (rangeLateral == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            rangeLateral?.writeToParcel(parcel, flags)
        }

        if (rangeVertical == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            rangeVertical?.writeToParcel(parcel, flags)
        }

        if (rangeAccuracy == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            rangeAccuracy?.writeToParcel(parcel, flags)
        }

        if (rangeSpeed == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            rangeSpeed?.writeToParcel(parcel, flags)
        }

        // The trailing string, double and string map to the last three constructor parameters,
        // accidentTrigger, reliability and uuid.
        parcel.writeString(accidentTrigger)
        parcel.writeDouble(reliability)
        parcel.writeString(uuid)
    }

    // Zero states that the parcel carries no file descriptors or other special objects.
    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        // A reference to the same instance short-circuits before the 24 field checks.
        if (this === other) return true
        if (other !is Event) return false

        if (type != other.type) return false
        // Double properties are compared with compareTo and a non-zero result counts as a
        // difference, so 1.0 against 1.5 returns false here.
        if (timeStart.compareTo(other.timeStart) != 0) return false
        if (duration.compareTo(other.duration) != 0) return false
        if (pureDuration.compareTo(other.pureDuration) != 0) return false
        if (speedStart.compareTo(other.speedStart) != 0) return false
        if (speedStop.compareTo(other.speedStop) != 0) return false
        if (speedMedian.compareTo(other.speedMedian) != 0) return false
        if (prevEventSpeed.compareTo(other.prevEventSpeed) != 0) return false
        if (accelerationDirect.compareTo(other.accelerationDirect) != 0) return false
        if (accelerationLateral.compareTo(other.accelerationLateral) != 0) return false
        if (accelerationVertical.compareTo(other.accelerationVertical) != 0) return false
        if (accelerationDirectEnd.compareTo(other.accelerationDirectEnd) != 0) return false
        if (accelerationLateralEnd.compareTo(other.accelerationLateralEnd) != 0) return false
        if (accelerationVerticalEnd.compareTo(other.accelerationVerticalEnd) != 0) return false
        // Nested objects and strings use ==, which delegates to their own equals and treats two
        // nulls as equal.
        if (pointStart != other.pointStart) return false
        if (pointEnd != other.pointEnd) return false
        if (rangeDirect != other.rangeDirect) return false
        if (rangeLateral != other.rangeLateral) return false
        if (rangeVertical != other.rangeVertical) return false
        if (rangeAccuracy != other.rangeAccuracy) return false
        if (rangeSpeed != other.rangeSpeed) return false
        if (accidentTrigger != other.accidentTrigger) return false
        if (reliability.compareTo(other.reliability) != 0) return false
        if (uuid != other.uuid) return false

        // Reaching here means every property matched, including the nullable ones that were both
        // null.
        return true
    }

    // Folds each property into a running value with multiplier 31, in the same order as equals, so
    // two events that equals accepts produce the same hash.
    override fun hashCode(): Int {
        // A null type seeds the hash with 0, so the next step yields 31 * 0 +
        // timeStart.hashCode(), which is just the start time's hash.
        var result = type?.hashCode() ?: 0
        result = 31 * result + timeStart.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + pureDuration.hashCode()
        result = 31 * result + speedStart.hashCode()
        result = 31 * result + speedStop.hashCode()
        result = 31 * result + speedMedian.hashCode()
        result = 31 * result + prevEventSpeed.hashCode()
        result = 31 * result + accelerationDirect.hashCode()
        result = 31 * result + accelerationLateral.hashCode()
        result = 31 * result + accelerationVertical.hashCode()
        result = 31 * result + accelerationDirectEnd.hashCode()
        result = 31 * result + accelerationLateralEnd.hashCode()
        result = 31 * result + accelerationVerticalEnd.hashCode()
        // Nullable properties contribute 0 when absent, mirroring how equals treats two nulls as
        // equal.
        result = 31 * result + (pointStart?.hashCode() ?: 0)
        result = 31 * result + (pointEnd?.hashCode() ?: 0)
        result = 31 * result + (rangeDirect?.hashCode() ?: 0)
        result = 31 * result + (rangeLateral?.hashCode() ?: 0)
        result = 31 * result + (rangeVertical?.hashCode() ?: 0)
        result = 31 * result + (rangeAccuracy?.hashCode() ?: 0)
        result = 31 * result + (rangeSpeed?.hashCode() ?: 0)
        result = 31 * result + (accidentTrigger?.hashCode() ?: 0)
        // reliability sits near the end because it follows accidentTrigger in both equals and the
        // constructor; keeping one order across all these methods eases checking when a property
        // is added.
        result = 31 * result + reliability.hashCode()
        result = 31 * result + (uuid?.hashCode() ?: 0)
        return result
    }

    // Rebuilds an Event from a parcel by calling the constructor positionally, so each read has to
    // line up with both writeToParcel and the parameter order.
    class Creator : Parcelable.Creator<Event> {
        // Nullable nested objects are preceded by a 0/1 presence flag
        override fun createFromParcel(parcel: Parcel): Event {
            // The 13 readDouble calls after the first string fill timeStart through
            // accelerationVerticalEnd; each flag read then picks null for 0 or hands the same
            // parcel to the nested type's CREATOR, which continues reading from the current
            // position.
            return Event(
                parcel.readString(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                if (parcel.readInt() == 0) null else PointStart.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else PointEnd.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else RangeValue.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else RangeValue.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else RangeValue.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else RangeValue.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else RangeValue.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readDouble(),
                parcel.readString()
            )
        }

        /**
         * Returns an array of the requested size filled with nulls for the framework to populate.
         */
        override fun newArray(size: Int): Array<Event?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field named CREATOR, which is where the
         * Android Parcelable machinery looks for the factory.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Event> = Creator()
    }
}
