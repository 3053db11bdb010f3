/*
 * Turns tag-processing broadcasts into typed callbacks: onReceive reads an Action and a Status
 * from the extras, then calls the listener method for that action with the DATA payload in that
 * action's shape (one Tag, an Int count or a Tag array) plus TIME. The sender must fill the extras
 * under the companion's keys.
 */
package com.pelnorix.v2.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelnorix.v2.sdk.model.database.models.raw_tags.Action
import com.pelnorix.v2.sdk.model.database.models.raw_tags.Status
import com.pelnorix.v2.sdk.server.model.sdk.raw_tags.Tag

abstract class TagsProcessingReceiver : BroadcastReceiver(),
    TagsProcessingListener {

    /**
     * Extra keys shared with the code that builds these intents; both sides must use the same
     * strings.
     */
    companion object {
        internal val ACTION = "TagsProcessingReceiver.ACTION"
        internal val STATUS = "TagsProcessingReceiver.STATUS"
        internal val DATA = "TagsProcessingReceiver.VALUE"
        internal val TIME = "TagsProcessingReceiver.TIME"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The bundle must exist and hold an Action and a Status; otherwise this line throws before
        // any callback runs.
        val action = intent.extras!!.getSerializable(ACTION) as Action
        val status = intent.extras!!.getSerializable(STATUS) as Status
        when (action) {
            Action.ACTIVATE -> {
                onTagAdd(
                    status,
                    intent.extras!!.getParcelable(DATA)!!,
                    intent.getLongExtra(TIME, 0)
                )
            }
            Action.DEACTIVATE -> {
                onTagRemove(
                    status,
                    intent.extras!!.getParcelable(DATA)!!,
                    intent.getLongExtra(TIME, 0)
                )
            }
            Action.DEACTIVATE_ALL -> {
                onAllTagsRemove(
                    status,
                    intent.extras!!.getInt(DATA, 0),
                    intent.getLongExtra(TIME, 0)
                )
            }
            // Array elements that are not Tag are dropped, and a missing array reaches onGetTags
            // as null.
            Action.GET_TAGS -> {
                onGetTags(
                    status,
                    intent.extras!!.getParcelableArray(DATA)?.filterIsInstance<Tag>()
                        ?.toTypedArray(),
                    intent.getLongExtra(TIME, 0)
                )
            }
            else -> {
            }
        }
    }
}
