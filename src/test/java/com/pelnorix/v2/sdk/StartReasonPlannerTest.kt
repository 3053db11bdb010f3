package com.pelnorix.v2.sdk

import com.pelnorix.v2.sdk.server.model.start_reasons.Schedule
import com.pelnorix.v2.sdk.server.model.start_reasons.ScheduleDay
import com.pelnorix.v2.sdk.server.model.start_reasons.ScheduleInterval
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class StartReasonPlannerTest {

    private fun at(daysAhead: Int, hour: Int) = Calendar.getInstance().apply {
        set(2026, Calendar.MARCH, 2 + daysAhead, hour, 0, 0) // 2 March 2026 is a Monday
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun nextBoundaryIsTheNearestStartOrFinishOfAnyPart() {
        val monday = "Monday"
        val schedule = Schedule(
            auto = null,
            elm327 = mapOf(monday to ScheduleDay(listOf(ScheduleInterval(start = 8 * 60, finish = 10 * 60)))),
            manual = mapOf(monday to ScheduleDay(listOf(ScheduleInterval(start = 9 * 60, finish = 12 * 60)))))

        assertEquals(at(0, 8), StartReasonPlanner.nextBoundary(schedule, at(0, 7)))
        assertEquals(at(0, 10), StartReasonPlanner.nextBoundary(schedule, at(0, 9)))
        // After Monday's last finish the next boundary is a week later.
        assertEquals(at(7, 8), StartReasonPlanner.nextBoundary(schedule, at(0, 13)))
    }
}
