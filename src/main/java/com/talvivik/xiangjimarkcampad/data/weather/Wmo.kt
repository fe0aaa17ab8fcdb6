/*
 * Translates between WMO weather codes and Chinese weather words. label turns an Open-Meteo code
 * into display text, and codeFromPhase maps a backend phrase back to an approximate code.
 */
package com.talvivik.xiangjimarkcampad.data.weather

/** WMO weather code → Chinese label (subset covering common values) */
object Wmo {
    fun label(code: Int): String = when (code) {
        0 -> "晴"
        1, 2, 3 -> "多云"
        45, 48 -> "雾"
        51, 53, 55, 56, 57 -> "毛毛雨"
        61 -> "小雨"
        63 -> "中雨"
        65 -> "大雨"
        66, 67 -> "冻雨"
        71 -> "小雪"
        73 -> "中雪"
        75, 77 -> "大雪"
        80, 81 -> "阵雨"
        82 -> "强阵雨"
        85, 86 -> "阵雪"
        95 -> "雷阵雨"
        96, 99 -> "雷阵雨伴冰雹"
        else -> "未知"
    }

    /** 天气描述文本 → WMO code */
    fun codeFromPhase(phase: String): Int {
        // The first match wins. For example, "晴转多云" skips 0 and maps to 2, "雨夹雪" maps to 71, and
        // unmatched text gives 0.
        return when {
            phase.contains("晴") && !phase.contains("云") -> 0
            phase.contains("阴") -> 3
            phase.contains("云") -> 2
            phase.contains("雾") -> 45
            phase.contains("雷") -> 95
            phase.contains("雪") -> 71
            phase.contains("雨") -> 61
            else -> 0
        }
    }
}
