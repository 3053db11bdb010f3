package com.pelnorix.v2.sdk.model.database.models.raw_tags

/**
 * A tag operation waiting in the RawTags table until the server has taken it. id is the row id
 * (null before the first insert); status is the outcome of the last attempt (null before it).
 */
sealed class TagTransaction {
    var id: Int? = null
    var status: Status? = null
    abstract val transactionType: TagTransactionType
}

data class TagActivation(val tag: String, val type: String, val source: String?, val activationTime: Long) : TagTransaction() {
    override val transactionType get() = TagTransactionType.ACTIVATION
}

data class TagDeactivation(val tag: String, val type: String, val source: String?, val deactivationTime: Long) : TagTransaction() {
    override val transactionType get() = TagTransactionType.DEACTIVATION
}

data class AllTagsDeactivation(val deactivationTime: Long) : TagTransaction() {
    override val transactionType get() = TagTransactionType.DEACTIVATE_ALL
}

/** Stored by name in the tag_type column. */
enum class TagTransactionType { ACTIVATION, DEACTIVATION, DEACTIVATE_ALL }
