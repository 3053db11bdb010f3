/*
 * Turns one database row into an RTDPointDataDb for StorIO's get operations. StorIO runs the query
 * and moves the cursor; mapFromCursor is called once per row, looks up each column by name, and
 * passes the values to the model's constructor as named arguments.
 */
package com.pelnorix.v2.sdk.model.databaseRTD.resolvers

import android.database.Cursor

import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.databaseRTD.models.RTDPointDataDb

/**
 * Extends DefaultGetResolver, so only the row-to-object step is written here; running the query
 * and walking the cursor stay in the base class.
 */
class RTDGetResolver : DefaultGetResolver<RTDPointDataDb>() {

    /**
     * Columns are found by name, so their order in the query does not matter. Some names differ
     * from the fields: Battery fills batteryLevel, and OdometerInitialValue fills odometer. A NULL
     * in a nullable column reads back as null, not as 0.
     */
    override fun mapFromCursor(storio: StorIOSQLite, cursor: Cursor): RTDPointDataDb {
        // orNull looks up the column once and checks isNull before reading. Only the fields that
        // go through it can come back null, so a column that may hold NULL should use it rather
        // than a bare getter.
        fun <T> orNull(column: String, read: (Int) -> T): T? = cursor.getColumnIndex(column).let { if (cursor.isNull(it)) null else read(it) }

        // Fields read with a bare getDouble, getFloat or getInt, such as latitude, satellitesCount
        // or odometer, are non-null here. A NULL in those columns comes back as the cursor's value
        // for NULL, not as null.
        return RTDPointDataDb(id = cursor.getString(cursor.getColumnIndex("Id")),
                userId = cursor.getString(cursor.getColumnIndex("UserId")),
                messageType = cursor.getString(cursor.getColumnIndex("MessageType")),
                deviceDT = orNull("DeviceDT", cursor::getLong),
                speed = orNull("Speed", cursor::getFloat),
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
                batteryLevel = orNull("Battery", cursor::getInt),
                batteryVoltage = orNull("BatteryVoltage", cursor::getInt),
                gyroZ = orNull("GyroZ", cursor::getDouble),
                gyroY = orNull("GyroY", cursor::getDouble),
                gyroX = orNull("GyroX", cursor::getDouble),
                accZ = orNull("AccZ", cursor::getDouble),
                accY = orNull("AccY", cursor::getDouble),
                accX = orNull("AccX", cursor::getDouble),
                events = cursor.getString(cursor.getColumnIndex("Events")),
                odometer = cursor.getInt(cursor.getColumnIndex("OdometerInitialValue"))
        )
    }
}
