/*
 * Serializes tag activation, deactivation, deactivate-all and tag fetch requests onto one Handler
 * looper, so database writes and REST calls run one at a time on that thread. The public methods
 * only post messages, and handleMessage routes each to one of three jobs: store a transaction and
 * then flush, flush and then fetch tags, or just flush. A flush reads the transactions the DAO
 * selects and sends each to the server. Whenever a transaction's status changes, the flush
 * notifies the registered callback and the configured broadcast intent, then deletes the row or
 * marks it offline. Blank tag names are reported at once on the caller's thread and never queued.
 */
package com.pelnorix.v2.sdk.services.raw_tags

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.pelnorix.v2.sdk.TagsProcessingReceiver
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.database.adapters.TagTransactionsAdapter
import com.pelnorix.v2.sdk.model.database.dao.TagTransactionsDao
import com.pelnorix.v2.sdk.model.database.models.raw_tags.Action
import com.pelnorix.v2.sdk.model.database.models.raw_tags.AllTagsDeactivation
import com.pelnorix.v2.sdk.model.database.models.raw_tags.Result
import com.pelnorix.v2.sdk.model.database.models.raw_tags.Status
import com.pelnorix.v2.sdk.model.database.models.raw_tags.TagActivation
import com.pelnorix.v2.sdk.model.database.models.raw_tags.TagDeactivation
import com.pelnorix.v2.sdk.model.database.models.raw_tags.TagTransaction
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.model.adapters.ResponseAdapter
import com.pelnorix.v2.sdk.server.model.sdk.raw_tags.Tag
import com.pelnorix.v2.sdk.server.rest.RestApi
import com.pelnorix.v2.sdk.server.rest.TrackingApiException
import com.pelnorix.v2.sdk.utils.ContextUtils

internal class TagProcessingQueue(private val context: Context, looper: Looper, private val settings: SdkSettings,
                                    private val restApi: RestApi, private val transactionsDao: TagTransactionsDao) : Handler(looper) {

    /**
     * A null or blank tag is reported with ERROR_INVALID_TAG_SPECIFIED and never stored, and the
     * !! in the other branch holds because isNullOrBlank returned false.
     */
    @Synchronized fun activate(tag: String?, type: String, source: String?, activationTime: Long) {
        when {
            tag.isNullOrBlank() -> notifyAboutTagAdd(Status.ERROR_INVALID_TAG_SPECIFIED, Tag(tag, source), activationTime)
            else -> sendMessage(Message.obtain(this, MESSAGE_ADD_TO_DB_AND_SEND, TagActivation(tag!!, type, source, activationTime)))
        }
    }

    @Synchronized fun deactivate(tag: String?, type: String, source: String?, deactivationTime: Long) {
        when {
            tag.isNullOrBlank() -> notifyAboutTagRemove(Status.ERROR_INVALID_TAG_SPECIFIED, Tag(tag, source), deactivationTime)
            else -> sendMessage(Message.obtain(this, MESSAGE_ADD_TO_DB_AND_SEND, TagDeactivation(tag!!, type, source, deactivationTime)))
        }
    }

    /**
     * There is no input check here, so a deactivate-all transaction is always stored and sent.
     */
    @Synchronized fun deactivateAll(deactivationTime: Long) {
        sendMessage(Message.obtain(this, MESSAGE_ADD_TO_DB_AND_SEND, AllTagsDeactivation(deactivationTime)))
    }

    /**
     * The time is boxed into msg.obj and cast back to Long in sendTransactionsAndFetchTags.
     */
    @Synchronized fun fetchTags(time: Long) {
        sendMessage(Message.obtain(this, MESSAGE_SEND_AND_FETCH, time))
    }

    @Synchronized fun send() {
        sendMessage(Message.obtain(this, MESSAGE_SEND))
    }

    /**
     * This runs directly on the caller's thread rather than through the looper.
     */
    fun getUnsentTransactionsCount() = transactionsDao.count()

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // Messages with any other what code are ignored.
        when (msg.what) {
            MESSAGE_ADD_TO_DB_AND_SEND -> addToDatabaseAndSend(msg)
            MESSAGE_SEND_AND_FETCH -> sendTransactionsAndFetchTags(msg)
            MESSAGE_SEND -> sendTransactions()
        }
    }

    /**
     * Tags are requested only if the flush ended without an offline result, and otherwise OFFLINE
     * is reported with null tags and no request is made.
     */
    private fun sendTransactionsAndFetchTags(msg: Message) {
        val sent = sendTransactions()
        val time = msg.obj as Long
        if (sent) {
            val tags = getTags(time)
            notifyListenersAboutGettingTags(tags.first, time, tags.second)
        } else {
            notifyListenersAboutGettingTags(Status.OFFLINE, time, null)
        }
    }

    private fun addToDatabaseAndSend(msg: Message) {
        addTransactionToDb(msg.obj as TagTransaction)
        sendTransactions()
    }

    /**
     * Any exception becomes OFFLINE with null tags, and the time is converted from milliseconds by
     * integer division, so 1700000000123 becomes 1700000000.
     */
    private fun getTags(time: Long): Pair<Status, Array<Tag>?> {
        return try {
            // the server expects the time in seconds
            Pair(Status.SUCCESS, ResponseAdapter.toRawTags(restApi.getTags(settings.deviceId!!, time / 1000).trackTags))
        } catch (e: Exception) {
            Pair(Status.OFFLINE, null)
        }
    }

    /**
     * The result is true when no transaction came back OFFLINE, which includes having nothing to
     * send.
     */
    private fun sendTransactions(): Boolean {
        val transactions = transactionsDao.select()
            .map { TagTransactionsAdapter.convert(it) }

        var offline = false

        // once a transaction fails as offline, the remaining ones are marked offline without being sent
        transactions.forEach { transaction ->
            val result: Result<*> = when {
                offline -> Result(Status.OFFLINE, null)
                else -> sendTransaction(transaction).apply { if (status == Status.OFFLINE) offline = true }
            }
            setStatus(result, transaction)
        }

        // For example, with three rows where the second fails offline, the first is sent, the
        // second is stored as OFFLINE, and the third is marked OFFLINE without a request, so this
        // returns false and no tags are fetched.
        return !offline
    }

    /**
     * Each branch maps a 400 response whose message exactly matches the expected text to
     * ERROR_WRONG_TIME and any other 400 response to ERROR_TAG_OPERATION. Any other exception
     * becomes OFFLINE, which keeps the row stored for a later flush.
     */
    private fun sendTransaction(tagTransaction: TagTransaction): Result<out Any> = when (tagTransaction) {
        is TagActivation -> try {
            restApi.addTag(settings.deviceId!!, tagTransaction.tag, tagTransaction.type,
                tagTransaction.source, tagTransaction.activationTime)
            Result(Status.SUCCESS, null)
        } catch (e: Exception) {
            when {
                // Because equals is called through ?., a null message yields null, so the
                // comparison falls to ERROR_TAG_OPERATION.
                e is TrackingApiException && e.httpCode == 400 -> when (e.message?.equals("Tag activation time is in future")) {
                    true -> Result(Status.ERROR_WRONG_TIME, null)
                    else -> Result(Status.ERROR_TAG_OPERATION, null)
                }
                else -> Result(Status.OFFLINE, null)
            }
        }
        is TagDeactivation -> try {
            restApi.removeTag(settings.deviceId!!, tagTransaction.tag, tagTransaction.type, tagTransaction.deactivationTime)
            Result(Status.SUCCESS, null)
        } catch (e: Exception) {
            when {
                e is TrackingApiException && e.httpCode == 400 -> when (e.message?.equals("Tag deactivation time is in future")) {
                    true -> Result(Status.ERROR_WRONG_TIME, null)
                    else -> Result(Status.ERROR_TAG_OPERATION, null)
                }
                else -> Result(Status.OFFLINE, null)
            }
        }
        is AllTagsDeactivation -> try {
            // The server's count of deactivated tags travels as the Result data and is read back
            // as an Int when listeners are notified.
            val result = restApi.removeAllTags(settings.deviceId!!, tagTransaction.deactivationTime).deactivatedTagsAmount
            Result(Status.SUCCESS, result)
        } catch (e: Exception) {
            when {
                e is TrackingApiException && e.httpCode == 400 -> when (e.message?.equals("Tag deactivation time is in future")) {
                    true -> Result(Status.ERROR_WRONG_TIME, null)
                    else -> Result(Status.ERROR_TAG_OPERATION, null)
                }
                else -> Result(Status.OFFLINE, null)
            }
        }
    }

    /**
     * Nothing happens unless the status changes, so a row already stored as OFFLINE that fails
     * offline again produces no callback and no database write.
     */
    private fun setStatus(result: Result<*>, tagTransaction: TagTransaction) {
        if (result.status != tagTransaction.status) {
            tagTransaction.status = result.status
            notifyListenersAboutTransaction(result, tagTransaction)
            // The three error statuses and success are final and remove the row, while OFFLINE
            // keeps the row for retry, and the !! expects the transaction to have come from a
            // stored row.
            when (result.status) {
                Status.SUCCESS,
                Status.ERROR_TAG_OPERATION,
                Status.ERROR_WRONG_TIME,
                Status.ERROR_INVALID_TAG_SPECIFIED ->
                    transactionsDao.delete(tagTransaction.id!!)
                Status.OFFLINE ->
                    transactionsDao.updateStatus(tagTransaction.id!!, result.status)
                else -> {}
            }
        }
    }

    /**
     * A missing or non-Int count is reported as 0 for deactivate-all.
     */
    private fun notifyListenersAboutTransaction(result: Result<*>, tagTransaction: TagTransaction) {
        when (tagTransaction) {
            is TagActivation -> TrackingApi.instance.tagsProcessingCallback?.onTagAdd(
                result.status, TagTransactionsAdapter.toTag(tagTransaction), tagTransaction.activationTime)
            is TagDeactivation -> TrackingApi.instance.tagsProcessingCallback?.onTagRemove(
                result.status, TagTransactionsAdapter.toTag(tagTransaction), tagTransaction.deactivationTime)
            is AllTagsDeactivation -> TrackingApi.instance.tagsProcessingCallback?.onAllTagsRemove(
                result.status, (result.data as? Int?) ?: 0, tagTransaction.deactivationTime)
        }
        // The broadcast is sent only when settings holds an intent, and it carries the
        // transaction's bundle built from its status.
        settings.tagsIntent?.also { intent ->
            intent.putExtras(TagTransactionsAdapter.toBundle(tagTransaction, result.status))
            // Deactivating all tags carries the server's count of deactivated tags as DATA.
            if (tagTransaction is AllTagsDeactivation) intent.putExtra(TagsProcessingReceiver.DATA, (result.data as? Int) ?: 0)
            ContextUtils.sendBroadcast(context, intent)
        }
    }

    /**
     * The GET_TAGS broadcast carries the status, the fetched array (null when offline) and the
     * request time in milliseconds.
     */
    private fun notifyListenersAboutGettingTags(status: Status, time: Long, tags: Array<Tag>?) {
        TrackingApi.instance.tagsProcessingCallback?.onGetTags(status, tags, time)
        settings.tagsIntent?.also { intent ->
            val bundle = Bundle()
            bundle.putSerializable(TagsProcessingReceiver.ACTION, Action.GET_TAGS)
            bundle.putSerializable(TagsProcessingReceiver.STATUS, status)
            bundle.putParcelableArray(TagsProcessingReceiver.DATA, tags)
            bundle.putLong(TagsProcessingReceiver.TIME, time)
            intent.putExtras(bundle)
            ContextUtils.sendBroadcast(context, intent)
        }
    }

    /**
     * The first element of the insert result is returned, but addToDatabaseAndSend ignores it.
     */
    private fun addTransactionToDb(transaction: TagTransaction) =
        transactionsDao.insert(TagTransactionsAdapter.convert(transaction)).first

    /**
     * This is used only for rejected input, so it builds the bundle from the Tag itself because no
     * stored transaction exists.
     */
    private fun notifyAboutTagRemove(status: Status, tag: Tag, deactivationTime: Long) {
        TrackingApi.instance.tagsProcessingCallback?.onTagRemove(status, tag, deactivationTime)
        settings.tagsIntent?.also { intent ->
            intent.putExtras(TagTransactionsAdapter.toBundle(tag, Action.DEACTIVATE, status, deactivationTime))
            ContextUtils.sendBroadcast(context, intent)
        }
    }

    /**
     * This mirrors notifyAboutTagRemove for activations with Action.ACTIVATE.
     */
    private fun notifyAboutTagAdd(status: Status, tag: Tag, activationTime: Long) {
        TrackingApi.instance.tagsProcessingCallback?.onTagAdd(status, tag, activationTime)
        settings.tagsIntent?.also { intent ->
            intent.putExtras(TagTransactionsAdapter.toBundle(tag, Action.ACTIVATE, status, activationTime))
            ContextUtils.sendBroadcast(context, intent)
        }
    }

    /**
     * The what codes that handleMessage dispatches on.
     */
    companion object {
        private const val MESSAGE_ADD_TO_DB_AND_SEND = 1
        private const val MESSAGE_SEND_AND_FETCH = 2
        private const val MESSAGE_SEND = 3
    }
}
