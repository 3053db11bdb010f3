/*
 * Translates tag transactions between their typed in-memory forms (TagActivation, TagDeactivation,
 * AllTagsDeactivation) and the flat TagTransactionDb row, and packs them into Bundles keyed by
 * TagsProcessingReceiver constants. The row records which variant it holds as the enum name in
 * tagType, and it holds status as a nullable enum name. Reading a row back parses that name,
 * rebuilds the variant and requires the fields that variant wrote to be non-null. Both toBundle
 * overloads write the same four keys, and the transaction overload reuses toTag for the single-tag
 * variants.
 */
package com.pelnorix.v2.sdk.model.database.adapters

import android.os.Bundle
import com.pelnorix.v2.sdk.TagsProcessingReceiver
import com.pelnorix.v2.sdk.model.database.models.raw_tags.Action
import com.pelnorix.v2.sdk.model.database.models.raw_tags.AllTagsDeactivation
import com.pelnorix.v2.sdk.model.database.models.raw_tags.Status
import com.pelnorix.v2.sdk.model.database.models.raw_tags.TagActivation
import com.pelnorix.v2.sdk.model.database.models.raw_tags.TagDeactivation
import com.pelnorix.v2.sdk.model.database.models.raw_tags.TagTransaction
import com.pelnorix.v2.sdk.model.database.models.raw_tags.TagTransactionDb
import com.pelnorix.v2.sdk.model.database.models.raw_tags.TagTransactionType
import com.pelnorix.v2.sdk.server.model.sdk.raw_tags.Tag

object TagTransactionsAdapter {

    /**
     * Converts transaction in database representation ([TagTransactionDb]) to real type
     */
    fun convert(transaction: TagTransactionDb): TagTransaction {
        // valueOf throws IllegalArgumentException when tagType matches no TagTransactionType name.
        // The reverse convert writes tagType.name, so a row it produced always parses.
        val type = TagTransactionType.valueOf(transaction.tagType)
        return when (type) {
            // Each !! throws NullPointerException if the column is null. The matching branch of
            // the reverse convert fills tag, type and activationTime for an activation row.
            TagTransactionType.ACTIVATION -> TagActivation(transaction.tag!!, transaction.type!!, transaction.source, transaction.activationTime!!)
            TagTransactionType.DEACTIVATION -> TagDeactivation(transaction.tag!!, transaction.type!!, transaction.source, transaction.deactivationTime!!)
            // Only deactivationTime is read here; the tag, type and source columns are ignored for
            // this variant.
            TagTransactionType.DEACTIVATE_ALL -> AllTagsDeactivation(transaction.deactivationTime!!)
        }.also {
            // The id and status are copied onto the built object afterwards. A null status column
            // leaves the status the object already had.
            it.id = transaction.id
            transaction.status?.let { status -> it.status = Status.valueOf(status) }
        }
    }


    /**
     * Converts transaction to its database representation ([TagTransactionDb])
     */
    fun convert(transaction: TagTransaction): TagTransactionDb {
        val tagType: TagTransactionType = transaction.transactionType
        // This when has no else, so the compiler requires the three branches to cover every
        // TagTransaction subtype.
        return when (transaction) {
            is TagActivation -> TagTransactionDb(
                    id = transaction.id,
                    tag = transaction.tag,
                    type = transaction.type,
                    source = transaction.source,
                    tagType = tagType.name,
                    status = transaction.status?.name,
                    activationTime = transaction.activationTime,
                    deactivationTime = null
            )
            is TagDeactivation -> TagTransactionDb(
                    id = transaction.id,
                    tag = transaction.tag,
                    type = transaction.type,
                    source = transaction.source,
                    tagType = tagType.name,
                    status = transaction.status?.name,
                    activationTime = null,
                    deactivationTime = transaction.deactivationTime
            )
            is AllTagsDeactivation -> TagTransactionDb(
                    id = transaction.id,
                    tag = null,
                    type = null,
                    source = null,
                    tagType = tagType.name,
                    status = transaction.status?.name,
                    activationTime = null,
                    deactivationTime = transaction.deactivationTime
            )
        }
    }

    /**
     * This throws IllegalStateException for AllTagsDeactivation, because that variant has no tag.
     * Callers must rule that variant out first, as toBundle does.
     */
    fun toTag(transaction: TagTransaction): Tag {
        return when(transaction) {
            is TagActivation -> Tag(transaction.tag, transaction.source)
            is TagDeactivation -> Tag(transaction.tag, transaction.source)
            is AllTagsDeactivation -> throw IllegalStateException("Unable to create Tag from AllTagsDeactivation transaction")
        }
    }

    /**
     * A non-null status argument takes priority over the transaction's own status.
     */
    fun toBundle(transaction: TagTransaction, status: Status? = null): Bundle {
        return Bundle().apply {
            val action: Action
            // These vals have no initializer, so every branch must assign all four before the puts
            // below. A subtype that matches no branch returns early from apply, and the caller
            // gets an empty Bundle.
            val tag: Tag?
            val time: Long
            val resultStatus: Status

            when(transaction) {
                is TagActivation -> {
                    action = Action.ACTIVATE
                    tag = toTag(transaction)
                    // Example: with status = null and transaction.status = null, resultStatus
                    // becomes OFFLINE.
                    resultStatus = status ?: transaction.status ?: Status.OFFLINE
                    time = transaction.activationTime
                }
                is TagDeactivation -> {
                    action = Action.DEACTIVATE
                    tag = toTag(transaction)
                    resultStatus = status ?: transaction.status ?: Status.OFFLINE
                    time = transaction.deactivationTime
                }
                is AllTagsDeactivation -> {
                    action = Action.DEACTIVATE_ALL
                    tag = null
                    resultStatus = status ?: transaction.status ?: Status.OFFLINE
                    time = transaction.deactivationTime
                }
                else -> return@apply
            }

            // Action and Status are enums, so they go in as Serializable values.
            putSerializable(TagsProcessingReceiver.ACTION, action)
            putSerializable(TagsProcessingReceiver.STATUS, resultStatus)
            // Deactivation of all tags carries no tag data
            if (tag != null) putParcelable(TagsProcessingReceiver.DATA, tag)
            putLong(TagsProcessingReceiver.TIME, time)
        }
    }

    /**
     * This builds the same four keys as the transaction overload, but from explicit values, and it
     * always includes DATA.
     */
    fun toBundle(tag: Tag, action: Action, status: Status, time: Long): Bundle {
        return Bundle().apply {
            putSerializable(TagsProcessingReceiver.ACTION, action)
            putSerializable(TagsProcessingReceiver.STATUS, status)
            putParcelable(TagsProcessingReceiver.DATA, tag)
            putLong(TagsProcessingReceiver.TIME, time)
        }
    }
}
