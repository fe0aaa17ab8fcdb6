/*
 * Plain JUnit checks of RouteUtil planning and texts and of TimeUtil formatting; times are built
 * in the system default zone, so the calendar results hold in whatever zone runs the test.
 */
package com.talvivik.xiangjimarkcampad.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneId

class RouteTimeTest {
    private fun at(d: Int, h: Int, min: Int) =
        LocalDateTime.of(2026, 7, d, h, min).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun routePlanAndEstimates() {
        // Starting 0.01° east of point 1 visits it first; 0.11° of longitude at latitude 30 is
        // about 10.6 km in all.
        val plan = RouteUtil.plan(listOf(30.0 to 120.0, 30.0 to 120.1), start = 30.0 to 120.11)
        assertEquals(listOf(1, 0), plan.order)
        // Each stop adds 20 minutes to the drive time.
        assertEquals(RouteUtil.driveMinutes(plan.totalMeters) + 40, RouteUtil.totalMinutes(plan.totalMeters, 2))
        assertEquals(30, RouteUtil.driveMinutes(14_000.0))
        assertEquals("10.6 km", RouteUtil.kmText(plan.totalMeters))
    }

    @Test
    fun crossingIsUncrossedAndLegsSumToTotal() {
        // Greedy nearest-neighbour visits 1, 2, 0, 3, whose legs cross.
        val points = listOf(30.1 to 120.02, 30.05 to 120.08, 30.09 to 120.09, 30.01 to 120.1)
        val plan = RouteUtil.plan(points, start = 30.0 to 120.0)
        // The uncrossing pass turns the greedy 1, 2, 0, 3 into 3, 1, 2, 0.
        assertEquals(listOf(3, 1, 2, 0), plan.order)
        assertEquals(plan.totalMeters, plan.legs.sum(), 1e-6)
        // Without a start the first leg is zero, so the route begins at the first stop.
        assertEquals(0.0, RouteUtil.plan(points).legs.first(), 0.0)
    }

    @Test
    fun durationTextEdges() {
        assertEquals("—", RouteUtil.durationText(0))
        assertEquals("59 分钟", RouteUtil.durationText(59))
        // Whole hours keep "0 分" here, unlike TimeUtil.duration.
        assertEquals("2 小时 0 分", RouteUtil.durationText(120))
    }

    @Test
    fun timeTexts() {
        val t = at(10, 9, 5)
        assertEquals("2026-07-10 09:05:00", TimeUtil.full(t))
        assertEquals("07-10 09:05", TimeUtil.mdHm(t))
        assertEquals("7月10日", TimeUtil.ymdCn(t))
        // The fixed day is a Friday; startOfWeek goes back to that week's Monday at midnight, and
        // endOfDay is the day's last millisecond.
        assertEquals("周五", TimeUtil.weekLabel(t))
        assertEquals(at(6, 0, 0), TimeUtil.startOfWeek(t))
        assertEquals(at(10, 0, 0) + 86_399_999L, TimeUtil.endOfDay(t))
        // 5 400 000 ms is 90 minutes and 4 320 000 ms is 72.
        assertEquals("1 小时 30 分", TimeUtil.duration(5_400_000L))
        assertEquals("1h12m", TimeUtil.durationCompact(4_320_000L))
        assertEquals("今天", TimeUtil.dayLabel(System.currentTimeMillis()))
        assertEquals(1L, TimeUtil.daysSince(System.currentTimeMillis() - 86_400_000L))
    }

    @Test
    fun durationAndRangeEdges() {
        assertEquals("—", TimeUtil.duration(0))
        // Under half a minute shows <1 分钟; 90 000 ms (1.5 min) rounds up to 2, while
        // durationCompact truncates 59 999 ms to 0m.
        assertEquals("<1 分钟", TimeUtil.duration(29_999L))
        assertEquals("2 分钟", TimeUtil.duration(90_000L))
        assertEquals("2 小时", TimeUtil.duration(7_200_000L))
        assertEquals("0m", TimeUtil.durationCompact(59_999L))
        assertTrue(TimeUtil.crossDay(at(10, 23, 0), at(11, 1, 0)))
        // A zero start counts as unset, so no day is crossed.
        assertFalse(TimeUtil.crossDay(0L, at(11, 1, 0)))
        assertEquals("未设定时间", TimeUtil.planRange(0L, 0L))
        assertEquals("09:05 起", TimeUtil.planRange(at(10, 9, 5), 0L))
        // An end without a start is treated as no plan.
        assertEquals("未设定时间", TimeUtil.planRange(0L, at(10, 9, 5)))
        assertEquals("09:05 - 18:30", TimeUtil.planRange(at(10, 9, 5), at(10, 18, 30)))
    }
}
