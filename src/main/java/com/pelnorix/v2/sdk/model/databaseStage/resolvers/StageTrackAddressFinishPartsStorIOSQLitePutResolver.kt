/*
 * Writes an AddressFinishPartsForDb into StageTrackAddressFinishPartsTable through StorIO, one row
 * per pair of track id and device id. mapToContentValues supplies the row data, while the insert
 * and update queries only name the table and the match condition.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressFinishPartsForDb

class StageTrackAddressFinishPartsStorIOSQLitePutResolver : DefaultPutResolver<AddressFinishPartsForDb>() {

    override fun mapToInsertQuery(obj: AddressFinishPartsForDb): InsertQuery {
        return InsertQuery.builder()
                .table("StageTrackAddressFinishPartsTable")
                .build()
    }

    /**
     * DefaultPutResolver first queries this table with this where clause to find an existing row.
     * If a row matches it is updated; otherwise the same content values are inserted.
     */
    override fun mapToUpdateQuery(obj: AddressFinishPartsForDb): UpdateQuery {
        return UpdateQuery.builder()
                .table("StageTrackAddressFinishPartsTable")
                .where("unique_id=? AND device_id=?")
                .whereArgs(obj.trackId, obj.deviceId)
                .build()
    }

    override fun mapToContentValues(obj: AddressFinishPartsForDb): ContentValues {
        val contentValues = ContentValues()

        // Both key columns are written along with the address, so an inserted row carries the
        // values that the update clause later matches on.
        contentValues.put("device_id",obj.deviceId)
        contentValues.put("unique_id",obj.trackId)
        contentValues.put("country_code",obj.countryCode)
        contentValues.put("country",obj.country)
        contentValues.put("county",obj.county)
        contentValues.put("postal_code",obj.postalCode)
        contentValues.put("state",obj.state)
        contentValues.put("city",obj.city)
        // The column is dis_tinct, the same name the get resolver reads back into distinct.
        contentValues.put("dis_tinct",obj.distinct)
        contentValues.put("street",obj.street)
        contentValues.put("house",obj.house)


        return contentValues
    }
}
