/*
 * Renders the text watermark onto a photo canvas from the flat record c, and names layouts for
 * export JSON. b first builds the visible lines from c, then sizes the text to the image and draws
 * a bottom-left panel that fits them. k returns the same name for every layoutId.
 */
package o

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.talvivik.xiangjimarkcampad.util.GeoUtil
import com.talvivik.xiangjimarkcampad.util.TimeUtil

/** 照片水印：数据 [c]、绘制 [b]、版式名 [k]。目前只有版式 1，未知版式按 1 处理。 */
object cz1 {

    /** 一张照片记录的水印内容；[temperature] 为 Int.MIN_VALUE 表示未知。 */
    data class c(
        val time: Long,
        val title: String,
        val address: String,
        val hasGeo: Boolean,
        val lat: Double,
        val lng: Double,
        val weather: String,
        val temperature: Int,
        val note: String,
    )

    /** 版式名，写入导出 JSON。 */
    fun k(layoutId: Int): String = "经典底栏"

    /**
     * 左下角半透明深色底板 + 白字（带阴影），亮、暗照片上都可读。
     */
    fun b(canvas: Canvas, width: Int, height: Int, data: c, layoutId: Int) {
        // Line order is fixed: time, optional title, address or a no-location note, coordinates
        // only with geo, weather, optional note.
        val lines = mutableListOf(TimeUtil.full(data.time))
        if (data.title.isNotBlank()) lines.add(data.title)
        lines.add(data.address.ifBlank { if (data.hasGeo) "地址未获取" else "未获取定位" })
        if (data.hasGeo) lines.add(GeoUtil.coord(data.lat, data.lng))
        // An unknown temperature leaves just the weather text; if both are empty the trim yields
        // "" and no line is added.
        val temp = if (data.temperature == Int.MIN_VALUE) "" else "${data.temperature}℃"
        "${data.weather} $temp".trim().takeIf { it.isNotEmpty() }?.let { lines.add(it) }
        if (data.note.isNotBlank()) lines.add(data.note)

        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // Text scales with the shorter side, so an 800x600 photo gets 600/22 ≈ 27.3 px and a
            // padding of about 16.4 px.
            textSize = minOf(width, height) / 22f
            setShadowLayer(2f, 1f, 1f, Color.BLACK)
        }
        val pad = text.textSize * 0.6f
        val lineH = text.textSize * 1.35f
        // The panel is as wide as the longest line plus padding on both sides, but never wider
        // than the image minus both margins.
        val boxW = (lines.maxOf { text.measureText(it) } + pad * 2).coerceAtMost(width - pad * 2)
        val boxH = lines.size * lineH + pad * 2
        // The panel sits one pad above the bottom edge and grows upward by one lineH per line.
        val top = height - pad - boxH
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(150, 0, 0, 0) }
        canvas.drawRoundRect(RectF(pad, top, pad + boxW, height - pad), pad, pad, bg)
        // Each baseline is one textSize below the top of its line slot, and text starts two pads
        // in from the left edge.
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, pad * 2, top + pad + lineH * i + text.textSize, text)
        }
    }
}
