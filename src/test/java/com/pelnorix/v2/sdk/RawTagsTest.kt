/*
 * Checks the SDK's raw-tag operations against a local server, recording each outcome twice. One
 * record comes through the listener set as tagsProcessingCallback, the other through a broadcast
 * receiver registered for the intent stored as tagsIntent. assertSeen settles the Android helper
 * and then requires both records to equal the same expected list, so every test checks that the
 * two paths agree in content and order. The init block sets the server override, device id, tags
 * intent and receiver before initialize, and sets the callback after it.
 */
package com.pelnorix.v2.sdk

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.dao.TagTransactionsDao
import com.pelnorix.v2.sdk.model.database.models.raw_tags.Status
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.model.sdk.raw_tags.Tag
import com.pelnorix.v2.sdk.utils.ContextUtils
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Raw tags through TrackingApi against the local server: the host callback and the host's broadcast receiver. */
@RunWith(RobolectricTestRunner::class)
class RawTagsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val android = AndroidPart(app)
    private val server = LocalServer()
    private val settings = SdkSettings(app)
    /**
     * A getter, so each use reads the current singleton.
     */
    private val api get() = TrackingApi.getInstance()
    private val callback = Results()
    private val receiver = HostReceiver()

    /** Every result as "operation status data". */
    class Results : TagsProcessingListener {
        // Entries read as operation, status and then tag or count, such as add SUCCESS night or
        // remove all SUCCESS 2.
        val seen = mutableListOf<String>()
        val getTimes = mutableListOf<Long>()
        override fun onTagAdd(status: Status, tag: Tag, activationTime: Long) { seen += "add $status ${tag.tag}" }
        override fun onTagRemove(status: Status, tag: Tag, deactivationTime: Long) { seen += "remove $status ${tag.tag}" }
        override fun onAllTagsRemove(status: Status, deactivatedTagsCount: Int, deactivationTime: Long) { seen += "remove all $status $deactivatedTagsCount" }
        override fun onGetTags(status: Status, tags: Array<Tag>?, time: Long) {
            // A null array prints as null and an empty one as [], so the expected strings tell the
            // two apart.
            seen += "get $status ${tags?.map { it.tag }}"
            getTimes += time
        }
    }

    /**
     * Class delegation forwards every listener method to results, so whatever the receiver's
     * broadcast handling calls lands in results.seen.
     */
    class HostReceiver(val results: Results = Results()) : TagsProcessingReceiver(), TagsProcessingListener by results

    init {
        settings.overrideServerFromRemoteConfig = server.start()
        settings.setDeviceId("device-1")
        settings.tagsIntent = Intent(HOST_ACTION).setPackage(app.packageName)
        ContextUtils.registerReceiver(app, receiver, IntentFilter(HOST_ACTION))
        api.initialize(app, Settings())
        api.tagsProcessingCallback = callback
    }

    @After
    fun tearDown() = server.stop()

    private fun assertSeen(vararg results: String) {
        android.settle()
        assertEquals(results.toList(), callback.seen)
        assertEquals(results.toList(), receiver.results.seen)
    }

    @Test
    fun tagActivatedFetchedAndDeactivatedReachesTheHostWithItsStatus() {
        api.addTag("night", "Shift", "app")
        api.getTags()
        api.removeTag("night", "Shift")
        api.getTags()

        assertSeen("add SUCCESS night", "get SUCCESS [night]", "remove SUCCESS night", "get SUCCESS []")
        assertEquals(callback.getTimes, receiver.results.getTimes)
    }

    @Test
    fun offlineActivationIsSentBeforeTheNextTripUpload() {
        // The test expects nothing to answer at this URL, so the add ends OFFLINE and one
        // transaction stays stored.
        settings.overrideServerFromRemoteConfig = "http://127.0.0.1:1"
        api.addTag("night", "Shift")
        assertSeen("add OFFLINE night")
        assertEquals(1, TagTransactionsDao(Database(app)).count())

        settings.overrideServerFromRemoteConfig = server.baseUrl
        // With the server back, queueing a track send is expected to deliver the stored
        // activation. It is then reported a second time, as SUCCESS, and the transaction table is
        // emptied.
        api.queue.putQueueSendTracks()

        assertSeen("add OFFLINE night", "add SUCCESS night")
        assertEquals("night", server.incomingTags.getValue("device-1").single()["Tag"].asString)
        assertEquals(0, TagTransactionsDao(Database(app)).count())
    }

    @Test
    fun deactivateAllReportsHowManyTagsWereActive() {
        api.addTag("night", "Shift")
        api.addTag("work", "Purpose")
        api.removeAllTags()

        assertSeen("add SUCCESS night", "add SUCCESS work", "remove all SUCCESS 2")
    }

    @Test
    fun refusedTagsAreReportedOnceAndNotRetried() {
        // A blank name, a time an hour ahead (3,600,000 ms) and removing a tag never added each
        // end in an error. The blank-tag string ends in two spaces because the name is a single
        // space.
        api.addTag(" ", "Shift")
        api.addTag("night", "Shift", activationTime = System.currentTimeMillis() + 3_600_000)
        api.removeTag("day", "Shift")

        assertSeen("add ERROR_INVALID_TAG_SPECIFIED  ", "add ERROR_WRONG_TIME night", "remove ERROR_TAG_OPERATION day")
        // No refused operation stays stored, so none is sent again.
        assertEquals(0, TagTransactionsDao(Database(app)).count())
    }

    private companion object {
        const val HOST_ACTION = "host.TAGS"
    }
}
