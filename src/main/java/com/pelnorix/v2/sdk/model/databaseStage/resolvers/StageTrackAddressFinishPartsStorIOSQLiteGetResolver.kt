/*
 * Builds an AddressFinishPartsForDb from the current cursor row by reading each address column by
 * name as a string. It pairs with the finish-parts put resolver, which writes the same column
 * names.
 */
package com.pelnorix.v2.sdk.model.databaseStage.resolvers

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressFinishPartsForDb

class StageTrackAddressFinishPartsStorIOSQLiteGetResolver : DefaultGetResolver<AddressFinishPartsForDb>() {

    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): AddressFinishPartsForDb {


        val po = AddressFinishPartsForDb()

        // getColumnIndex looks up each column by name, so the query that feeds this cursor must
        // select every column read here. A SQL NULL comes back as a null string.
        po.deviceId = cursor.getString(cursor.getColumnIndex("device_id"))
        po.trackId = cursor.getString(cursor.getColumnIndex("unique_id"))
        po.countryCode = cursor.getString(cursor.getColumnIndex("country_code"))
        po.country = cursor.getString(cursor.getColumnIndex("country"))
        po.county = cursor.getString(cursor.getColumnIndex("county"))
        po.postalCode = cursor.getString(cursor.getColumnIndex("postal_code"))
        po.state = cursor.getString(cursor.getColumnIndex("state"))
        po.city = cursor.getString(cursor.getColumnIndex("city"))
        // The dis_tinct column fills the distinct field.
        po.distinct = cursor.getString(cursor.getColumnIndex("dis_tinct"))
        po.street = cursor.getString(cursor.getColumnIndex("street"))
        po.house = cursor.getString(cursor.getColumnIndex("house"))

        return po
    }
}
