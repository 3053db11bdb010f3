/*
 * Describes one row of the RawTags table as an immutable Kotlin value for StorIO, whose annotation
 * processor builds the get and put mapping from the annotations on the class and on each backing
 * field.
 */
package com.pelnorix.v2.sdk.model.database.models.raw_tags

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType

/**
 * The id column is the table key, and tagType is the only property declared non-null; every other
 * column maps to a nullable property.
 */
@StorIOSQLiteType(table = "RawTags")
data class TagTransactionDb(
        @field:StorIOSQLiteColumn(name = "id", key = true)
        val id: Int?,
        @field:StorIOSQLiteColumn(name = "tag")
        val tag: String?,
        @field:StorIOSQLiteColumn(name = "type")
        val type: String?,
        @field:StorIOSQLiteColumn(name = "source")
        val source: String?,
        @field:StorIOSQLiteColumn(name = "tag_type")
        val tagType: String,
        @field:StorIOSQLiteColumn(name = "activation_time")
        val activationTime: Long?,
        @field:StorIOSQLiteColumn(name = "deactivation_time")
        val deactivationTime: Long?,
        @field:StorIOSQLiteColumn(name = "status")
        val status: String?
)
