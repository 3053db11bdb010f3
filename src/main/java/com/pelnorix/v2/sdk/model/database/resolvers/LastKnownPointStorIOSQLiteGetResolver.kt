/*
 * Maps one LastKnownPointTable row to a LastKnownPoint for StorIO reads, which call mapFromCursor
 * once for each row with the cursor already positioned on it.
 */
package com.pelnorix.v2.sdk.model.database.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint

/**
 * Reads LastKnownPointTable rows into LastKnownPoint, the columns its put resolver writes plus id.
 */
class LastKnownPointStorIOSQLiteGetResolver : DefaultGetResolver<LastKnownPoint>() {
    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): LastKnownPoint {
        // Columns are looked up by name, so their order in the query does not matter, and a
        // missing column throws from getColumnIndexOrThrow instead of reading the wrong index.
        fun i(column: String) = cursor.getColumnIndexOrThrow(column)
        return LastKnownPoint(
            id = cursor.getInt(i("id")),
            trackId = cursor.getInt(i("track_id")),
            latitude = cursor.getDouble(i("latitude")),
            longitude = cursor.getDouble(i("longitude")),
            accuracy = cursor.getFloat(i("accuracy")),
            pointDate = cursor.getString(i("point_date")),
            pointOrigin = cursor.getString(i("point_origin"))
        )
    }
}
