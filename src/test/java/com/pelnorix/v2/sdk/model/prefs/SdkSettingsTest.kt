/*
 * Robolectric tests of SdkSettings on the application context. They cover values read back across
 * accessor forms, executeTransaction holding writes until the outermost block ends, a change
 * receiver that fires only for its own setting, and isStartReasonEnabled checking a time against
 * the part of the schedule tied to each start reason. Each test builds further SdkSettings
 * instances on the same context. A value seen by an instance built after the write shows that the
 * write reached what the context keeps, not just the first object.
 */
package com.pelnorix.v2.sdk.model.prefs

import android.content.Context
import android.os.Looper
import com.pelnorix.v2.sdk.SdkHandlerQueue.StartReasons
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SdkChangeReceiver
import com.pelnorix.v2.sdk.server.model.start_reasons.Schedule
import com.pelnorix.v2.sdk.server.model.start_reasons.ScheduleDay
import com.pelnorix.v2.sdk.server.model.start_reasons.ScheduleInterval
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SdkSettingsTest {

    /**
     * Every SdkSettings built on this one application within a test shares its stored values.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun valueWrittenInOneCallersFormIsReadInAnothers() {
        // The static helper, BleConnectionHandler's setter, the host setters and the heartbeat's
        // property all land on the keys that the other callers read.
        SdkSettings.setDeviceId(context, "token-1")
        val settings = SdkSettings(context)
        settings.setElmDeviceConnectedStatus(true)
        settings.setRttFrequencySecs(45L)
        settings.setSpeedLimit(90f)
        settings.isLoggingEnable = false

        // Built only after every write, so it can see the values only through what SdkSettings
        // keeps for the context.
        val other = SdkSettings(context)
        assertEquals("token-1", other.deviceId)
        assertEquals("token-1", other.getDeviceId())
        // The property form and the method form of the same setting must agree.
        assertTrue(other.isElmDeviceConnected && other.isElmDeviceConnected())
        assertEquals(45L, other.rttFrequencySecs)
        assertEquals(90f, other.speedLimit)
        assertFalse(other.isLoggingEnable)
    }

    @Test
    fun executeTransactionReadsItsOwnWritesAndStoresThemOnceAtTheEnd() {
        val settings = SdkSettings(context)
        // The nested executeTransaction on the next lines joins this outer block. Its write is not
        // stored when the inner block returns, as the reads from fresh instances below show.
        settings.executeTransaction {
            settings.isSdkEnable = true
            settings.run { executeTransaction { setAccuracy(25) } }
            // Still inside the outer block: the block reads its own writes, nothing is stored yet.
            assertEquals(25, settings.accuracy)
            // Fresh instances still see the defaults here: false, and INT_NULL_VALUE for an unset
            // int.
            assertFalse(SdkSettings(context).isSdkEnable)
            assertEquals(BaseSettings.INT_NULL_VALUE, SdkSettings(context).accuracy)
        }
        // Only after the outer block returns are both writes visible to new instances.
        assertTrue(SdkSettings(context).isSdkEnable())
        assertEquals(25, SdkSettings(context).accuracy)
    }

    @Test
    fun changeReceiverCallsBackOnlyForItsSettingAndUntilUnregistered() {
        val settings = SdkSettings(context)
        val tracking = mutableListOf<Boolean>()
        // Only trackingEnableCallback is given. The receiver takes effect without a separate
        // register call.
        val receiver = SdkChangeReceiver(settings, trackingEnableCallback = { tracking.add(it) })

        settings.isTrackingEnable = false
        // A change to an unrelated setting must add nothing to the list.
        settings.setGyroRateInHz(100)
        // Runs what is queued on the main looper, so any callback posted there is delivered before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false), tracking)

        // After this, the next tracking change must leave the list as it was.
        receiver.unregisterListeners()
        settings.isTrackingEnable = true
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false), tracking)
    }

    @Test
    fun startReasonFollowsItsPartOfTheSchedule() {
        val settings = SdkSettings(context)
        val monday9 = Calendar.getInstance().apply {
            set(2024, Calendar.JANUARY, 1, 9, 30, 0) // a Monday
        }.timeInMillis
        // With no schedule stored, a motion start is allowed at any time.
        assertTrue(settings.isStartReasonEnabled(StartReasons.MotionDetected, monday9))

        // Interval bounds are minutes from midnight: 480 to 600, which is 8:00 to 10:00. Monday
        // 9:30 is minute 570, inside it.
        val mornings = mapOf("Monday" to ScheduleDay(listOf(ScheduleInterval(finish = 10 * 60, start = 8 * 60))))
        settings.schedule = Schedule(auto = mornings, elm327 = null, manual = mapOf())

        assertTrue(settings.isStartReasonEnabled(StartReasons.MotionDetected, monday9))
        // One hour later is minute 630, past the finish of 600, so motion starts are refused.
        assertFalse(settings.isStartReasonEnabled(StartReasons.MotionDetected, monday9 + 3_600_000L))
        // manual is an empty map, so Monday has no allowed interval for a manual start.
        assertFalse(settings.isStartReasonEnabled(StartReasons.StartTrackingManually, monday9))
        // elm327 is null, so ELM starts are not restricted at all. A null part allows everything,
        // while an empty map blocks.
        assertTrue(settings.isStartReasonEnabled(StartReasons.ElmDeviceConnected, monday9))
    }
}
