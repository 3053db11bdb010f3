/*
 * Tells StorIO how to write an RTDPointDataDb into RTDTable. For a put, DefaultPutResolver looks
 * for a row that matches the update query's Id filter. It updates that row if one is found and
 * inserts otherwise, and both paths write the values from mapToContentValues.
 */
package com.pelnorix.v2.sdk.model.databaseRTD.resolvers

import android.content.ContentValues

import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.databaseRTD.models.RTDPointDataDb

class RTDPutResolver : DefaultPutResolver<RTDPointDataDb>() {

    /**
     * Only the table is named here; the inserted columns come from mapToContentValues.
     */
    override fun mapToInsertQuery(point: RTDPointDataDb): InsertQuery {
        return InsertQuery.builder()
                .table("RTDTable")
                .build()
    }

    /**
     * Id is the row key, so putting two points with the same id leaves one row holding the later
     * values rather than adding a second row.
     */
    override fun mapToUpdateQuery(point: RTDPointDataDb): UpdateQuery {
        return UpdateQuery.builder()
                .table("RTDTable")
                .where("Id=?")
                .whereArgs(point.id)
                .build()
    }

    /**
     * The column names here must match the ones RTDGetResolver reads, including Battery for
     * batteryLevel and OdometerInitialValue for odometer. Renaming one side only loses that field
     * on read. A null Kotlin value is stored as SQL NULL, which orNull on the read side turns back
     * into null.
     */
    override fun mapToContentValues(point: RTDPointDataDb): ContentValues {
        val values = ContentValues()
        values.put("Id", point.id)
        values.put("UserId", point.userId)
        values.put("AccX", point.accX)
        values.put("AccY", point.accY)
        values.put("AccZ", point.accZ)
        values.put("GyroX", point.gyroX)
        values.put("GyroY", point.gyroY)
        values.put("GyroZ", point.gyroZ)
        values.put("PowerStatus", point.powerStatus)
        values.put("NetworkStatus", point.networkStatus)
        values.put("VehicleIndicators", point.vehicleIndicators)
        values.put("DeviceDT", point.deviceDT)
        values.put("Speed", point.speed)
        values.put("Status", point.status)
        values.put("Latitude", point.latitude)
        values.put("Longitude", point.longitude)
        values.put("Altitude", point.altitude)
        values.put("Accuracy", point.accuracy)
        values.put("Course", point.course)
        values.put("SatellitesCount", point.satellitesCount)
        values.put("Id", point.id)
        values.put("MessageType", point.messageType)
        values.put("Events", point.events)
        values.put("Battery", point.batteryLevel)
        values.put("BatteryVoltage", point.batteryVoltage)
        values.put("OdometerInitialValue", point.odometer)
        return values
    }
}
