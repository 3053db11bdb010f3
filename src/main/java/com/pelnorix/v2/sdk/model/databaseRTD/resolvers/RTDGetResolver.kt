package com.pelnorix.v2.sdk.model.databaseRTD.resolvers

import android.database.Cursor

import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.databaseRTD.models.RTDPointDataDb

/**
 * Maps one row of RTDTable back into an RTDPointDataDb. The column names must match the keys
 * RTDPutResolver writes, or values will not round-trip.
 */
class RTDGetResolver : DefaultGetResolver<RTDPointDataDb>() {

    /**
     * Columns are found by name, so their order in the query does not matter. Some names differ
     * from the fields: Battery fills batteryLevel, and OdometerInitialValue fills odometer.
     */
    override fun mapFromCursor(storio: StorIOSQLite, cursor: Cursor): RTDPointDataDb {

        return RTDPointDataDb(id = cursor.getString(cursor.getColumnIndex("Id")),
                usedId = cursor.getString(cursor.getColumnIndex("UserId")),
                messageType = cursor.getString(cursor.getColumnIndex("MessageType")),
                deviceDT = cursor.getLong(cursor.getColumnIndex("DeviceDT")),
                speed = cursor.getFloat(cursor.getColumnIndex("Speed")),
                status = cursor.getString(cursor.getColumnIndex("Status")),
                networkStatus = cursor.getString(cursor.getColumnIndex("NetworkStatus")),
                vehicleIndicators = cursor.getString(cursor.getColumnIndex("VehicleIndicators")),
                latitude = cursor.getDouble(cursor.getColumnIndex("Latitude")),
                longitude = cursor.getDouble(cursor.getColumnIndex("Longitude")),
                altitude = cursor.getDouble(cursor.getColumnIndex("Altitude")),
                accuracy = cursor.getFloat(cursor.getColumnIndex("Accuracy")),
                course = cursor.getFloat(cursor.getColumnIndex("Course")),
                satellitesCount = cursor.getInt(cursor.getColumnIndex("SatellitesCount")),
                powerStatus = cursor.getString(cursor.getColumnIndex("PowerStatus")),
                batteryLevel = cursor.getInt(cursor.getColumnIndex("Battery")),
                batteryVoltage = cursor.getInt(cursor.getColumnIndex("BatteryVoltage")),
                gyroZ = cursor.getDouble(cursor.getColumnIndex("GyroZ")),
                gyroY = cursor.getDouble(cursor.getColumnIndex("GyroY")),
                gyroX = cursor.getDouble(cursor.getColumnIndex("GyroX")),
                accZ = cursor.getDouble(cursor.getColumnIndex("AccZ")),
                accY = cursor.getDouble(cursor.getColumnIndex("AccY")),
                accX = cursor.getDouble(cursor.getColumnIndex("AccX")),
                events = cursor.getString(cursor.getColumnIndex("Events")),
                odometer = cursor.getInt(cursor.getColumnIndex("OdometerInitialValue"))
        )
    }
}
