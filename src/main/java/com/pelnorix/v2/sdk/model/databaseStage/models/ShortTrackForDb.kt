/*
 * Maps one row of StageShortTrackTable through StorIO annotations, keyed by the unique_id column,
 * with the device id and update date as nullable strings. equals and hashCode are written by hand
 * over the same three properties that a data class would compare.
 */
package com.pelnorix.v2.sdk.model.databaseStage.models

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

@StorIOSQLiteType(table = "StageShortTrackTable")
data class ShortTrackForDb(
        @StorIOSQLiteColumn(name = "device_id") var deviceId: String? = null,
        @StorIOSQLiteColumn(name = "unique_id", key = true) var trackId: String? = null,
        @StorIOSQLiteColumn(name = "date_updated") var dateUpdated: String? = null) {

    // Equality requires the exact same runtime class
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ShortTrackForDb

        // Two instances whose three properties are all null compare equal.
        if (deviceId != other.deviceId) return false
        if (trackId != other.trackId) return false
        if (dateUpdated != other.dateUpdated) return false

        return true
    }

    override fun hashCode(): Int {
        // A null property hashes as 0, and each step multiplies by 31; deviceId "a" with the other
        // two null gives 97, then 3007, then 93217.
        var result = deviceId?.hashCode() ?: 0
        result = 31 * result + (trackId?.hashCode() ?: 0)
        result = 31 * result + (dateUpdated?.hashCode() ?: 0)
        return result
    }
}
