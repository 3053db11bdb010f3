/*
 * Saves an AddressStartPartsForDb into StageTrackAddressStartPartsTable through StorIO, with the
 * track id and device id together identifying the row. The insert query names only the table, the
 * update query adds the key match, and mapToContentValues provides the column values for both.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressStartPartsForDb

class StageTrackAddressStartPartsStorIOSQLitePutResolver : DefaultPutResolver<AddressStartPartsForDb>() {

    override fun mapToInsertQuery(obj: AddressStartPartsForDb): InsertQuery {
        return InsertQuery.builder()
                .table("StageTrackAddressStartPartsTable")
                .build()
    }

    /**
     * Before writing, DefaultPutResolver runs a lookup with this table and where clause. If a row
     * is found it is updated in place; if none is found the content values are inserted as a new
     * row.
     */
    override fun mapToUpdateQuery(obj: AddressStartPartsForDb): UpdateQuery {
        return UpdateQuery.builder()
                .table("StageTrackAddressStartPartsTable")
                .where("unique_id=? AND device_id=?")
                .whereArgs(obj.trackId, obj.deviceId)
                .build()
    }

    override fun mapToContentValues(obj: AddressStartPartsForDb): ContentValues {
        val contentValues = ContentValues()

        // device_id and unique_id go into the values as well, so a freshly inserted row can be
        // found by the same where clause on the next put.
        contentValues.put("device_id",obj.deviceId)
        contentValues.put("unique_id",obj.trackId)
        contentValues.put("country_code",obj.countryCode)
        contentValues.put("country",obj.country)
        contentValues.put("county",obj.county)
        contentValues.put("postal_code",obj.postalCode)
        contentValues.put("state",obj.state)
        contentValues.put("city",obj.city)
        // dis_tinct is the column name the start-parts get resolver reads, so both must change
        // together.
        contentValues.put("dis_tinct",obj.distinct)
        contentValues.put("street",obj.street)
        contentValues.put("house",obj.house)


        return contentValues
    }
}
