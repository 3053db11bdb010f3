/*
 * Deletes a TagTransactionDb from the RawTags table by its id.
 */
package com.pelnorix.v2.sdk.model.database.resolvers.tag_transactions

import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver
import com.pelnorix.v2.sdk.model.database.models.raw_tags.TagTransactionDb
import com.pelnorix.v2.sdk.model.database.resolvers.deleteBy

class TagTransactionSQLiteDeleteResolver : DefaultDeleteResolver<TagTransactionDb>() {
    /**
     * Only the id column is matched; the transaction's other fields play no part in the delete.
     */
    override fun mapToDeleteQuery(transaction: TagTransactionDb) = deleteBy("RawTags", "id = ?", transaction.id)
}
