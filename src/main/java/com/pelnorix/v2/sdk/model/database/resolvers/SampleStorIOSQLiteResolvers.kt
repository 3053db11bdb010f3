/*
 * Converts TrackSample to and from SampleTable rows for StorIO. On a put, DefaultPutResolver
 * updates the row matched by the update query when one exists and otherwise inserts, with the same
 * content values in both cases. The get resolver reads every column back by name, including ID,
 * which the put never writes.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.content.ContentValues
import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.database.tables.SampleTable as T

/**
 * Maps TrackSample to SampleTable. A sample is keyed by its track (unique_id) and its number, so a
 * second put of the same pair rewrites that row. ID is left to the database; booleans are 0/1.
 */
class SampleStorIOSQLitePutResolver : DefaultPutResolver<TrackSample>() {
    /**
     * The insert names only the table and takes its values from mapToContentValues; ID is not
     * among them, so SQLite assigns it.
     */
    override fun mapToInsertQuery(obj: TrackSample): InsertQuery = InsertQuery.builder().table(T.TABLE).build()

    /**
     * Rows are matched by the track's uniqueId and the sample number, not by ID. For example,
     * putting sample number 5 of track 42 a second time rewrites the first row instead of adding
     * another.
     */
    override fun mapToUpdateQuery(obj: TrackSample): UpdateQuery = UpdateQuery.builder()
        .table(T.TABLE)
        .where("${T.UNIQUE_ID} = ? AND ${T.NUMBER} = ?")
        .whereArgs(obj.uniqueId, obj.number)
        .build()

    /**
     * Insert and update share these values, so UNIQUE_ID and NUMBER are rewritten on update with
     * the same values they were matched on.
     */
    override fun mapToContentValues(obj: TrackSample) = ContentValues().apply {
        put(T.LATITUDE, obj.latitude)
        put(T.LONGITUDE, obj.longitude)
        put(T.ACCURACY, obj.accuracy)
        put(T.TIMESTAMP, obj.timestamp)
        put(T.TICK_TIMESTAMP, obj.tickTimestamp)
        put(T.SPEED_KMH, obj.speedKmh)
        put(T.MIDSPEED, obj.midSpeed)
        put(T.COURSE, obj.course)
        put(T.HEIGHT, obj.height)
        put(T.ACCELERATION, obj.acceleration)
        put(T.DECELERATION, obj.deceleration)
        put(T.LATERAL, obj.lateral)
        put(T.YAW, obj.yaw)
        put(T.TOTAL_METERS, obj.totalMeters)
        // These four booleans go through ContentValues.put(String, Boolean), which SQLite stores
        // as 1 or 0; the get resolver turns them back with != 0.
        put(T.ESTABLISHED_INDEXA, obj.isEstablishedIndexA)
        put(T.ESTABLISHED_INDEXB, obj.isEstablishedIndexB)
        put(T.SCREEN_ON, obj.isScreenOn)
        put(T.SCREEN_BLOCKED, obj.isDeviceBlocked)
        put(T.START_DATE, obj.startDate)
        put(T.END_DATE, obj.endDate)
        put(T.UNIQUE_ID, obj.uniqueId)
        put(T.NUMBER, obj.number)
        put(T.DEVICE_ID, obj.deviceId)
        put(T.GYROSCOPE_X, obj.gyroscopeX)
        put(T.GYROSCOPE_Y, obj.gyroscopeY)
        put(T.GYROSCOPE_Z, obj.gyroscopeZ)
        put(T.ACCELERATION_X, obj.accelerationX)
        put(T.ACCELERATION_Y, obj.accelerationY)
        put(T.ACCELERATION_Z, obj.accelerationZ)
        // Each *_ORIGINAL column takes the matching ...Origin field and is kept apart from the
        // GYROSCOPE_* and ACCELERATION_* columns above.
        put(T.GYROSCOPE_X_ORIGINAL, obj.gyroscopeXOrigin)
        put(T.GYROSCOPE_Y_ORIGINAL, obj.gyroscopeYOrigin)
        put(T.GYROSCOPE_Z_ORIGINAL, obj.gyroscopeZOrigin)
        put(T.ACCELERATION_X_ORIGINAL, obj.accelerationXOrigin)
        put(T.ACCELERATION_Y_ORIGINAL, obj.accelerationYOrigin)
        put(T.ACCELERATION_Z_ORIGINAL, obj.accelerationZOrigin)
        put(T.VEHICLE_INDICATORS, obj.vehicleIndicators)
        put(T.QUANTILE, obj.quantile)
    }
}

/**
 * Reads SampleTable rows into TrackSample. NULL numbers (columns added after the row was stored)
 * read as 0 or false.
 */
class SampleStorIOSQLiteGetResolver : DefaultGetResolver<TrackSample>() {
    /**
     * Every field is read by column name; a column missing from the cursor throws from
     * getColumnIndexOrThrow.
     */
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): TrackSample {
        fun i(column: String) = cursor.getColumnIndexOrThrow(column)
        fun d(column: String) = cursor.getDouble(i(column))
        fun l(column: String) = cursor.getLong(i(column))
        // s is typed String?, so a NULL TEXT column stays null instead of being turned into a
        // value.
        fun s(column: String): String? = cursor.getString(i(column))
        // The boolean columns are read as longs and compared with 0, so any non-zero value counts
        // as true. ACCURACY is read as a Float and HEIGHT as an Int, narrower types than the d
        // helper gives.
        return TrackSample(
            id = cursor.getInt(i(T.ID)), latitude = d(T.LATITUDE), longitude = d(T.LONGITUDE),
            accuracy = cursor.getFloat(i(T.ACCURACY)), timestamp = l(T.TIMESTAMP), tickTimestamp = l(T.TICK_TIMESTAMP),
            speedKmh = d(T.SPEED_KMH), midSpeed = d(T.MIDSPEED), course = d(T.COURSE), height = cursor.getInt(i(T.HEIGHT)),
            acceleration = d(T.ACCELERATION), deceleration = d(T.DECELERATION), lateral = d(T.LATERAL), yaw = d(T.YAW),
            totalMeters = d(T.TOTAL_METERS), isEstablishedIndexA = l(T.ESTABLISHED_INDEXA) != 0L,
            isEstablishedIndexB = l(T.ESTABLISHED_INDEXB) != 0L, isScreenOn = l(T.SCREEN_ON) != 0L,
            isDeviceBlocked = l(T.SCREEN_BLOCKED) != 0L, startDate = s(T.START_DATE), endDate = s(T.END_DATE),
            uniqueId = l(T.UNIQUE_ID), number = l(T.NUMBER), deviceId = s(T.DEVICE_ID),
            gyroscopeX = d(T.GYROSCOPE_X), gyroscopeY = d(T.GYROSCOPE_Y), gyroscopeZ = d(T.GYROSCOPE_Z),
            accelerationX = d(T.ACCELERATION_X), accelerationY = d(T.ACCELERATION_Y), accelerationZ = d(T.ACCELERATION_Z),
            gyroscopeXOrigin = d(T.GYROSCOPE_X_ORIGINAL), gyroscopeYOrigin = d(T.GYROSCOPE_Y_ORIGINAL),
            gyroscopeZOrigin = d(T.GYROSCOPE_Z_ORIGINAL), accelerationXOrigin = d(T.ACCELERATION_X_ORIGINAL),
            accelerationYOrigin = d(T.ACCELERATION_Y_ORIGINAL), accelerationZOrigin = d(T.ACCELERATION_Z_ORIGINAL),
            vehicleIndicators = s(T.VEHICLE_INDICATORS), quantile = s(T.QUANTILE)
        )
    }
}
