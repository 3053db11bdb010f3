/*
 * Parcelable pair of a tag string and its source that can cross Android Parcels. Equality and
 * hashing use the tag alone, so sets and maps merge tags that differ only in source.
 */
package com.pelnorix.v2.sdk.server.model.sdk.raw_tags

import android.os.Parcel
import android.os.Parcelable

class Tag(
    val tag: String?,
    val source: String?
) : Parcelable {
    // Tags are equal by tag value only; source is ignored.
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else {
            other is Tag && tag == other.tag
        }
    }

    override fun hashCode(): Int {
        // Uses the tag only, matching equals, so two null tags are equal and both hash to 0.
        return tag?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "Tag(tag=$tag, source=$source)"
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tag)
        dest.writeString(source)
    }

    companion object CREATOR : Parcelable.Creator<Tag> {
        override fun createFromParcel(parcel: Parcel): Tag {
            // Reads the strings in the same order that writeToParcel writes them: tag, then
            // source.
            return Tag(
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Tag?> {
            return arrayOfNulls(size)
        }
    }
}
