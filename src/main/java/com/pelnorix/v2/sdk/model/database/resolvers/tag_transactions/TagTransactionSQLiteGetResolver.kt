/*
 * Maps one cursor row, using the lowercase columns TagTransactionSQLitePutResolver writes, to a
 * TagTransactionDb for StorIO reads.
 */
package com.pelnorix.v2.sdk.model.database.resolvers.tag_transactions

import android.database.Cursor
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver
import com.pelnorix.v2.sdk.model.database.models.raw_tags.TagTransactionDb

class TagTransactionSQLiteGetResolver : DefaultGetResolver<TagTransactionDb>() {

    override fun mapFromCursor(db: StorIOSQLite, cursor: Cursor): TagTransactionDb {
        val id: Int = cursor.getInt(cursor.getColumnIndex("id"))
        val tag: String? = cursor.getString(cursor.getColumnIndex("tag"))
        val type: String? = cursor.getString(cursor.getColumnIndex("type"))
        val source: String? = cursor.getString(cursor.getColumnIndex("source"))
        val activationTime: Long = cursor.getLong(cursor.getColumnIndex("activation_time"))
        val deactivationTime: Long = cursor.getLong(cursor.getColumnIndex("deactivation_time"))
        val status: String? = cursor.getString(cursor.getColumnIndex("status"))
        // tag, type, source and status may be NULL, but tag_type is declared as a non-null String,
        // so a row whose tag_type is NULL fails at this line.
        val tagType: String = cursor.getString(cursor.getColumnIndex("tag_type"))
        // The constructor takes tagType fifth, ahead of the two times, not in the order the
        // columns were read.
        return TagTransactionDb(id, tag, type, source, tagType, activationTime, deactivationTime, status)
    }
}
