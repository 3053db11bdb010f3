/*
 * Maps one cursor row to a RawSampleDB for StorIO reads, reading by name the same columns
 * RawSamplesPutResolver writes.
 */
package com.pelnorix.v2.sdk.model.database.resolvers.rawsamples

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.buffers.RawSampleDB
import com.pelnorix.v2.sdk.model.database.models.buffers.SampleSource

class RawSamplesGetResolver : DefaultGetResolver<RawSampleDB>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): RawSampleDB {
        val id = cursor.getInt(cursor.getColumnIndex("ID"))
        val index = cursor.getLong(cursor.getColumnIndex("SAMPLE_INDEX"))
        val bufferId = cursor.getString(cursor.getColumnIndex("BUFFER_ID"))
        val accX = cursor.getDouble(cursor.getColumnIndex("ACC_X"))
        val accY = cursor.getDouble(cursor.getColumnIndex("ACC_Y"))
        val accZ = cursor.getDouble(cursor.getColumnIndex("ACC_Z"))
        val gyroX = cursor.getDouble(cursor.getColumnIndex("GYRO_X"))
        val gyroY = cursor.getDouble(cursor.getColumnIndex("GYRO_Y"))
        val gyroZ = cursor.getDouble(cursor.getColumnIndex("GYRO_Z"))
        val time = cursor.getLong(cursor.getColumnIndex("TIME"))
        val gpsSpeed = cursor.getDouble(cursor.getColumnIndex("GPS_SPEED"))
        // SAMPLE_SOURCE holds an enum ordinal, so a stored 1 becomes the second SampleSource
        // constant; reordering the enum remaps rows already stored, and a number past the last
        // constant throws.
        val source = SampleSource.values()[cursor.getInt(cursor.getColumnIndex("SAMPLE_SOURCE"))]
        // Argument order differs from the order the columns were read: gpsSpeed comes before the
        // gyro values, and index and id come last.
        return RawSampleDB(bufferId, accX, accY, accZ, gpsSpeed, gyroX, gyroY, gyroZ, time, source, index, id)
    }
}
