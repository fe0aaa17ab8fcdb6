/*
 * Stateless coordinate helpers used by the watermark and the weather code: a validity check,
 * haversine distance, and two Locale.US formatters so decimals always use a dot.
 */
package com.talvivik.xiangjimarkcampad.util

import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** 坐标工具：有效性、球面距离、天气缓存网格、显示文本。 */
object GeoUtil {
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** 范围内且不是 (0, 0) 的坐标才算有效；NaN 无效。 */
    fun valid(lat: Double, lng: Double): Boolean =
        lat in -90.0..90.0 && lng in -180.0..180.0 && !(lat == 0.0 && lng == 0.0)

    /** 两点间大圆距离（米，haversine）。 */
    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        // Rounding can push h a hair past 1 for nearly opposite points, which would make asin
        // return NaN, so it is clamped first; 0.001 degrees of latitude gives about 111 m.
        return 2 * EARTH_RADIUS_M * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** 天气缓存网格：保留 1 位小数（约 11 km），邻近点共用同一格。 */
    fun gridKey(lat: Double, lng: Double): String = String.format(Locale.US, "%.1f_%.1f", lat, lng)

    /** 坐标显示文本，如 "30.274150, 120.155150"。 */
    fun coord(lat: Double, lng: Double): String = String.format(Locale.US, "%.6f, %.6f", lat, lng)
}
