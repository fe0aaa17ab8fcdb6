/*
 * Orders a list of latitude and longitude points into a short visiting route without any network
 * call, then estimates drive time and formats the results. plan first builds a greedy
 * nearest-neighbour order, then improves it with repeated 2-opt segment reversals, then measures
 * each leg using GeoUtil.distanceMeters. The route is open and never returns to the start.
 * driveMinutes, totalMinutes, durationText and kmText turn the plan's meters into display text.
 */
package com.talvivik.xiangjimarkcampad.util

import java.util.Locale

/**
 * 本地路线规划：无需联网的"自然顺路"排序。
 *
 * 算法：最近邻贪心（从起点按直线距离逐个挑最近）→ 2-opt 局部反转优化。
 */
object RouteUtil {

    data class Node(val index: Int, val lat: Double, val lng: Double)

    /** 规划结果：order 是原始点（不含起点）的索引顺序；legs[i] 是从"上一站"到该站的米数。 */
    data class Plan(val order: List<Int>, val legs: List<Double>, val totalMeters: Double)

    fun plan(points: List<Pair<Double, Double>>, start: Pair<Double, Double>? = null): Plan {
        if (points.isEmpty()) return Plan(emptyList(), emptyList(), 0.0)
        if (points.size == 1) {
            // With a single point there is nothing to order, so its only leg is the distance from
            // start, or 0 when there is no start.
            val m = start?.let { GeoUtil.distanceMeters(it.first, it.second, points[0].first, points[0].second) } ?: 0.0
            return Plan(listOf(0), listOf(m), m)
        }
        val n = points.size
        val used = BooleanArray(n)
        val order = ArrayList<Int>(n)

        // —— 贪心最近邻。如果有 start，从 start 开始；否则从第 0 个开始
        var curLat = start?.first ?: points[0].first
        var curLng = start?.second ?: points[0].second
        /**
         * Without a start, point 0 is fixed as the first stop and later gets a leg of 0, so the
         * greedy pass only picks the remaining stops.
         */
        if (start == null) {
            order.add(0)
            used[0] = true
            curLat = points[0].first; curLng = points[0].second
        }
        while (order.size < n) {
            var best = -1
            var bestD = Double.MAX_VALUE
            for (i in 0 until n) {
                if (used[i]) continue
                val d = GeoUtil.distanceMeters(curLat, curLng, points[i].first, points[i].second)
                // The strict < keeps the lowest index when two candidates are the same distance
                // away.
                if (d < bestD) { bestD = d; best = i }
            }
            if (best < 0) break
            used[best] = true
            order.add(best)
            curLat = points[best].first; curLng = points[best].second
        }

        // —— 2-opt 优化：反转子区间直到没有改进（或达到迭代上限）
        // 没有 start 时第 0 站固定，从第 1 站开始优化
        val from = if (start == null) 1 else 0
        var improved = true
        var rounds = 0
        /**
         * Every improving swap sets improved again, so the cap of 40 full passes bounds the
         * running time.
         */
        while (improved && rounds < 40) {
            rounds++
            val last = n - 1
            improved = false
            // When from is 1, stop 0 is never part of a reversed segment, so the fixed first stop
            // stays first.
            for (i in from until last) {
                for (k in i + 1 until n) {
                    // a is the node just before the segment. This is start when i is 0, which only
                    // happens when there is a start, and otherwise it is the previous stop.
                    val a = if (i == 0) (start ?: points[order[0]]) else points[order[i - 1]]
                    val b = points[order[i]]
                    val c = points[order[k]]
                    // When k is the last stop there is no following node, because the route is
                    // open, so only the edge into the segment is compared.
                    val d = if (k == last) null else points[order[k + 1]]
                    val cur = planDist(a, b) + (if (d == null) 0.0 else planDist(c, d))
                    val swapped = planDist(a, c) + (if (d == null) 0.0 else planDist(b, d))
                    // The 1e-6 meter margin stops swaps that gain only floating-point noise from
                    // flipping the same segment back and forth.
                    if (swapped + 1e-6 < cur) {
                        var lo = i; var hi = k
                        // Reversing order[i..k] in place replaces edges a-b and c-d with a-c and
                        // b-d. Distances inside the segment are symmetric, so they do not change.
                        while (lo < hi) { val t = order[lo]; order[lo] = order[hi]; order[hi] = t; lo++; hi-- }
                        improved = true
                    }
                }
            }
        }

        // —— 计算每段米数
        val legs = ArrayList<Double>(order.size)
        var total = 0.0
        var prev: Pair<Double, Double>? = start
        for (idx in order) {
            val p = points[idx]
            // prev is null only for the first stop when there is no start, so that leg counts as 0
            // meters.
            val leg = prev?.let { planDist(it, p) } ?: 0.0
            legs.add(leg)
            total += leg
            prev = p
        }
        return Plan(order, legs, total)
    }

    private fun planDist(a: Pair<Double, Double>, b: Pair<Double, Double>): Double =
        GeoUtil.distanceMeters(a.first, a.second, b.first, b.second)

    // ————— 估算（无需联网，只做粗估）—————

    /** 按平均时速 28 km/h 估算 */
    fun driveMinutes(meters: Double): Int {
        val km = meters / 1000.0
        // For example, 14000 m is 14 km, and 14 / 28 * 60 gives 30 minutes.
        return Math.round(km / 28.0 * 60).toInt()
    }

    fun totalMinutes(meters: Double, pointCount: Int, stayMinutes: Int = 20): Int {
        // For example, 14000 m with 3 points and the default 20-minute stay gives 30 + 60 = 90
        // minutes.
        return driveMinutes(meters) + pointCount * stayMinutes
    }

    fun durationText(minutes: Int): String {
        // Zero or negative minutes show a dash instead of "0 分钟".
        if (minutes <= 0) return "—"
        if (minutes < 60) return "$minutes 分钟"
        val h = minutes / 60
        val m = minutes % 60
        // For example, 75 gives "1 小时 15 分". An exact hour such as 120 still shows "2 小时 0 分".
        return "$h 小时 $m 分"
    }

    fun kmText(meters: Double): String {
        val km = meters / 1000.0
        // Locale.US keeps a dot as the decimal separator whatever the device locale is. For
        // example, 1250 m gives "1.3 km".
        return String.format(Locale.US, "%.1f km", km)
    }
}
