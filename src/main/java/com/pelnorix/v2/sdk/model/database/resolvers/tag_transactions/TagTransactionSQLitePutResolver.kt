/*
 * Tells StorIO how to write a TagTransactionDb into RawTags: the put runs the id-keyed update
 * first and inserts the same eight values only when no row was updated.
 */
package com.pelnorix.v2.sdk.model.database.resolvers.tag_transactions

import android.content.ContentValues
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery
import com.pelnorix.v2.sdk.model.database.models.raw_tags.TagTransactionDb

class TagTransactionSQLitePutResolver : DefaultPutResolver<TagTransactionDb>() {
    override fun mapToInsertQuery(transaction: TagTransactionDb): InsertQuery {
        return InsertQuery.builder()
            .table("RawTags")
            .build()
    }

    /**
     * Only id is matched, so a transaction whose id already exists replaces every stored field of
     * that row.
     */
    override fun mapToUpdateQuery(transaction: TagTransactionDb): UpdateQuery {
        return UpdateQuery.builder()
            .table("RawTags")
            .where("id=?")
            .whereArgs(transaction.id)
            .build()
    }

    override fun mapToContentValues(transaction: TagTransactionDb): ContentValues {
        // The initial capacity of 8 matches the eight columns put below.
        val contentValues = ContentValues(8)
        // The id is written on both the update and the insert path, so an insert stores the
        // caller's id rather than leaving the database to choose one.
        contentValues.put("id", transaction.id)
        contentValues.put("tag", transaction.tag)
        contentValues.put("type", transaction.type)
        contentValues.put("source", transaction.source)
        contentValues.put("activation_time", transaction.activationTime)
        contentValues.put("deactivation_time", transaction.deactivationTime)
        contentValues.put("tag_type", transaction.tagType)
        contentValues.put("status", transaction.status)
        return contentValues
    }
}
