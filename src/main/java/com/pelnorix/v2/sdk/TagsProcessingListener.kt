package com.pelnorix.v2.sdk

import com.pelnorix.v2.sdk.model.database.models.raw_tags.Status
import com.pelnorix.v2.sdk.server.model.sdk.raw_tags.Tag

/**
 * Host callback for raw-tag operations, set as TrackingApi.tagsProcessingCallback; the times are
 * the activation or deactivation times the host gave, or the fetch time.
 */
interface TagsProcessingListener {
    fun onTagAdd(status: Status, tag: Tag, activationTime: Long)
    fun onTagRemove(status: Status, tag: Tag, deactivationTime: Long)
    fun onAllTagsRemove(status: Status, deactivatedTagsCount: Int, deactivationTime: Long)
    fun onGetTags(status: Status, tags: Array<Tag>?, time: Long)
}
