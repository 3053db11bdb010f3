/*
 * Tests StartReasonPlanner.nextBoundary on a hand-built Schedule, and through the SDK after it
 * fetches a schedule from a local server. at gives epoch millis in the default time zone for an
 * hour on a day counted from a fixed Monday, so expected boundaries read as day and hour.
 * againstServer hands each server test a running LocalServer and settings with the SDK enabled,
 * and stops the server even if the body throws.
 */
package com.pelnorix.v2.sdk

import android.app.AlarmManager
import android.app.Application
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.model.start_reasons.Schedule
import com.pelnorix.v2.sdk.server.model.start_reasons.ScheduleDay
import com.pelnorix.v2.sdk.server.model.start_reasons.ScheduleInterval
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class StartReasonPlannerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val android = AndroidPart(app)

    /**
     * Seconds and milliseconds are zeroed so the values match boundaries exactly; daysAhead 7 is
     * the next Monday.
     */
    private fun at(daysAhead: Int, hour: Int) = Calendar.getInstance().apply {
        set(2026, Calendar.MARCH, 2 + daysAhead, hour, 0, 0) // 2 March 2026 is a Monday
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun nextBoundaryIsTheNearestStartOrFinishOfAnyPart() {
        val monday = "Monday"
        // Intervals are in minutes from midnight: elm327 runs 08:00 to 10:00 and manual 09:00 to
        // 12:00.
        val schedule = Schedule(
            auto = null,
            elm327 = mapOf(monday to ScheduleDay(listOf(ScheduleInterval(start = 8 * 60, finish = 10 * 60)))),
            manual = mapOf(monday to ScheduleDay(listOf(ScheduleInterval(start = 9 * 60, finish = 12 * 60)))))

        assertEquals(at(0, 8), StartReasonPlanner.nextBoundary(schedule, at(0, 7)))
        // At 09:00, manual's own start at that same minute is not returned; the next boundary is
        // elm327's finish at 10:00.
        assertEquals(at(0, 10), StartReasonPlanner.nextBoundary(schedule, at(0, 9)))
        // After Monday's last finish the next boundary is a week later.
        assertEquals(at(7, 8), StartReasonPlanner.nextBoundary(schedule, at(0, 13)))
    }

    /** The SDK's settings, pointed at a local server that is up until [whileUp] returns; [whileUp] starts the SDK. */
    private fun againstServer(whileUp: (SdkSettings, LocalServer) -> Unit): SdkSettings {
        val server = LocalServer()
        val settings = SdkSettings(app).apply {
            overrideServerFromRemoteConfig = server.start()
            isSdkEnable = true
        }
        try {
            whileUp(settings, server)
        } finally {
            server.stop()
        }
        return settings
    }

    @Test
    fun aFetchedScheduleSetsTheAlarmAtItsNextBoundary() {
        val settings = againstServer { settings, server ->
            settings.setDeviceId("device-plan")
            // S and F are minutes, so Auto allows Monday from 08:00 to 10:00.
            server.config("device-plan").add("Schedule", JsonParser.parseString(
                """{"Auto":{"Monday":{"Allowed":[{"S":480,"F":600}]}},"ELM327":{},"Manual":{}}"""))
            TrackingApi.getInstance().initialize(app, Settings())
            android.settle()
        }
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { it.operation != null && shadowOf(it.operation).savedIntent.action == "ACTION.START_REASONS.BOUNDARY" }
        // The stored schedule and the current time must give exactly the alarm's trigger time.
        assertEquals(StartReasonPlanner.nextBoundary(settings.schedule!!, System.currentTimeMillis()), alarm.triggerAtTime)
    }

    @Test
    fun aScheduleReplyThatCannotBeReadIsNoCrash() {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val appDefault = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions from any thread are collected in a CopyOnWriteArrayList, which other threads
        // may append to. A failure off the test thread therefore still shows up.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            againstServer { settings, server ->
                settings.setDeviceId("device-plan")
                server.config("device-plan").add("Schedule", JsonPrimitive("not a schedule"))
                TrackingApi.getInstance().initialize(app, Settings()) // fetches at once
                android.settle()
            }
        } finally {
            // The old handler is put back even if the body fails.
            Thread.setDefaultUncaughtExceptionHandler(appDefault)
        }
        // Comparing with an empty list shows any caught exceptions in the failure message.
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
