/*
 * Exports a field task as two separate files in the app's exports folder. One is a tall JPEG sheet
 * with a header, a two-column grid of center-cropped thumbnails, an optional note box and a
 * footer; the other is an indented JSON record of the task and each photo. exportPack runs both
 * builders, turning each one's exception into a null path. It can then copy the image to the
 * gallery through PhotoSaver, and it picks a message from which outputs exist.
 */
package com.talvivik.xiangjimarkcampad.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface

import com.talvivik.xiangjimarkcampad.data.model.FieldTask
import com.talvivik.xiangjimarkcampad.data.model.PhotoMeta

import java.io.File

import o.cw
import o.cz1

import org.json.JSONArray
import org.json.JSONObject

object PackExporter {
    data class Result(val imagePath: String?, val jsonPath: String?, val message: String)

    /**
     * Both files are attempted even if the first fails, so a result may carry only the JSON path.
     * The gallery copy reloads the saved image at full size and recycles it right after; a failed
     * gallery save only leaves inAlbum false.
     */
    fun exportPack(context: Context, task: FieldTask, photos: List<PhotoMeta>, toAlbum: Boolean): Result {
        val imagePath = runCatching { buildLongImage(context, task, photos) }.getOrNull()
        val jsonPath = runCatching { writeJson(context, task, photos) }.getOrNull()
        var inAlbum = false
        if (toAlbum && imagePath != null) {
            val bmp = BitmapUtil.loadFull(imagePath)
            if (bmp != null) { inAlbum = PhotoSaver.saveToGallery(context, bmp); bmp.recycle() }
        }
        return if (imagePath == null && jsonPath == null) {
            Result(null, null, "导出失败，请检查存储空间")
        } else {
            // Without a gallery copy, the long image is only in the app's own folder.
            Result(imagePath, jsonPath, if (inAlbum) "已导出到相册" else if (imagePath != null) "已导出长图" else "已导出数据文件")
        }
    }

    /**
     * Exceptions thrown here reach the runCatching in exportPack; the path is returned only if the
     * file exists after writing.
     */
    private fun writeJson(context: Context, task: FieldTask, photos: List<PhotoMeta>): String? {
        val root = JSONObject()
        root.put("app", "刻痕定点水印相机")
        root.put("exportedAt", TimeUtil.full(System.currentTimeMillis()))
        root.put("taskNo", task.taskNo)
        root.put("title", task.title)
        root.put("address", task.address)
        root.put("hasGeo", task.hasGeo)
        root.put("lat", task.lat)
        root.put("lng", task.lng)
        root.put("status", task.status.label)
        // A timestamp of zero or less is written as an empty string.
        root.put("startAt", if (task.startAt > 0) TimeUtil.full(task.startAt) else "")
        root.put("doneAt", if (task.doneAt > 0) TimeUtil.full(task.doneAt) else "")
        // Rounds to whole minutes: 89,999 ms is about 1.49998 minutes and becomes 1, while 90,000
        // ms becomes 2.
        root.put("workedMinutes", Math.round(task.workedMillis() / 60_000.0))
        root.put("note", task.note)
        val arr = JSONArray()
        for (p in photos) {
            val o = JSONObject()
            o.put("takenAt", TimeUtil.full(p.takenAt))
            o.put("hasGeo", p.hasGeo)
            o.put("lat", p.lat)
            o.put("lng", p.lng)
            o.put("address", p.address)
            o.put("weather", p.weatherText)
            // Int.MIN_VALUE marks a missing temperature, so it is written as JSON null.
            if (p.temperature == Int.MIN_VALUE) o.put("temperature", JSONObject.NULL) else o.put("temperature", p.temperature)
            o.put("layout", cz1.k(p.layoutId))
            o.put("note", p.note)
            arr.put(o)
        }
        root.put("photos", arr)
        val dir = File(context.filesDir, "exports").apply { mkdirs() }
        val out = File(dir, "pack_${task.taskNo}_${System.currentTimeMillis()}.json")
        cw.f(out, root.toString(2))
        return if (out.exists()) out.absolutePath else null
    }

    /**
     * The full height is computed before the Bitmap is created, since it cannot grow. With W 1080,
     * PAD 56 and GAP 16: colW = (1080 - 112 - 16) / 2 = 476 and thumbH = 476 * 4 / 3 = 634 in
     * integer math. Five photos give (5 + 1) / 2 = 3 rows, so totalH = 330 + 3 * 650 + 176 = 2456,
     * or 2666 with a note.
     */
    private fun buildLongImage(context: Context, task: FieldTask, photos: List<PhotoMeta>): String? {
        val cols = 2
        val colW = (W - PAD * 2 - GAP) / cols
        val thumbH = (colW * 4) / 3
        val rows = (photos.size + cols - 1) / cols
        val header = 330
        val noteH = if (task.note.isBlank()) 0 else 210
        val footer = 176
        val totalH = header + rows * (thumbH + GAP) + noteH + footer
        val bmp = Bitmap.createBitmap(W, totalH, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.parseColor("#F7F2EA"))
        // One Paint is reused for every element, so color, typeface and size must be set before
        // each draw.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val accent = Color.parseColor("#B85C38")
        val ink = Color.parseColor("#2B211B")
        val muted = Color.parseColor("#6E5C50")

        // 顶条
        p.color = accent; c.drawRect(0f, 0f, W.toFloat(), 10f, p)
        p.color = ink; p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); p.textSize = 44f
        c.drawText("现场记录", PAD.toFloat(), 92f, p)
        p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL); p.textSize = 30f
        c.drawText(task.title, PAD.toFloat(), 146f, p)
        p.textSize = 24f; p.color = muted
        c.drawText("${task.taskNo}   ${TimeUtil.ymd(task.createdAt)}", PAD.toFloat(), 186f, p)
        val stats = "到点 ${if (task.startAt > 0) TimeUtil.hm(task.startAt) else "—"}   完成 ${if (task.doneAt > 0) TimeUtil.hm(task.doneAt) else "—"}   在点 ${TimeUtil.duration(task.workedMillis())}   照片 ${photos.size} 张"
        p.textSize = 24f
        c.drawText(stats, PAD.toFloat(), 226f, p)
        p.textSize = 22f
        val loc = task.address.ifBlank { if (task.hasGeo) "地址未获取" else "未获取定位" }
        c.drawText(loc, PAD.toFloat(), 264f, p)
        if (task.hasGeo) c.drawText(GeoUtil.coord(task.lat, task.lng), PAD.toFloat(), 296f, p)

        // 照片网格（中心裁切）
        var rowMaxY = header
        // Index 3 gives col 1 and row 1, so x = 56 + 492 = 548 and y = 330 + 650 = 980. With no
        // photos, rowMaxY stays at the header height.
        photos.forEachIndexed { idx, ph ->
            val col = idx % cols
            val row = idx / cols
            val x = PAD + col * (colW + GAP)
            val y = header + row * (thumbH + GAP)
            val dst = Rect(x, y, x + colW, y + thumbH)
            p.color = Color.parseColor("#E9DCCD")
            c.drawRoundRect(RectF(dst), 14f, 14f, p)
            val thumb = BitmapUtil.loadThumb(ph.filePath, colW)
            if (thumb != null) {
                val src = centerCropRect(thumb.width, thumb.height, colW, thumbH)
                // The rounded clip lives between save and restoreToCount, so later drawing is not
                // clipped to this cell.
                val save = c.save()
                val path = Path().apply { addRoundRect(RectF(dst), 14f, 14f, Path.Direction.CW) }
                c.clipPath(path)
                c.drawBitmap(thumb, src, dst, null)
                c.restoreToCount(save)
                thumb.recycle()
            } else {
                p.color = muted; p.textSize = 22f
                c.drawText("照片缺失", x + colW / 2f - 44f, y + thumbH / 2f, p)
            }
            if (idx == photos.lastIndex) rowMaxY = y + thumbH
        }

        // 整包备注
        var y = rowMaxY + 24
        // The box starts 24 px below the grid, is 150 px tall and holds up to three lines, 34 px
        // apart.
        if (task.note.isNotBlank()) {
            p.color = Color.parseColor("#FFFDFA")
            c.drawRoundRect(RectF(PAD.toFloat(), y.toFloat(), (W - PAD).toFloat(), (y + 150).toFloat()), 16f, 16f, p)
            p.color = accent; p.textSize = 22f
            c.drawText("整包备注", (PAD + 24).toFloat(), (y + 40).toFloat(), p)
            p.color = ink; p.textSize = 24f
            val lines = wrap(task.note, (W - PAD * 2 - 48).toFloat(), p, 3)
            lines.forEachIndexed { i, line -> c.drawText(line, (PAD + 24).toFloat(), (y + 84 + i * 34).toFloat(), p) }
        }

        // 底部
        p.color = muted; p.textSize = 20f
        c.drawText("刻痕定点水印相机 · 导出 ${TimeUtil.full(System.currentTimeMillis())}", PAD.toFloat(), (totalH - 56).toFloat(), p)
        if (!task.hasGeo) c.drawText("本记录未获取定位", (W - 296).toFloat(), (totalH - 56).toFloat(), p)

        val dir = File(context.filesDir, "exports").apply { mkdirs() }
        val out = File(dir, "pack_${task.taskNo}_${System.currentTimeMillis()}.jpg")
        // A write failure is swallowed; success is judged by the file existing with nonzero
        // length.
        runCatching { FileOutputStreamCompat.write(out, bmp, 92) }
        bmp.recycle()
        return if (out.exists() && out.length() > 0) out.absolutePath else null
    }

    private const val W = 1080
    private const val PAD = 56
    private const val GAP = 16

    /**
     * Takes the largest centered source region with the cell's aspect ratio. A 4000x3000 source
     * into a 476x634 cell: dstRatio is about 0.751, below 1.333, so nw = 2252, x = 874 and the
     * result is Rect(874, 0, 3126, 3000).
     */
    private fun centerCropRect(sw: Int, sh: Int, dw: Int, dh: Int): Rect {
        val srcRatio = sw.toFloat() / sh
        val dstRatio = dw.toFloat() / dh
        return if (srcRatio > dstRatio) {
            val nw = (sh * dstRatio).toInt(); val x = (sw - nw) / 2; Rect(x, 0, x + nw, sh)
        } else {
            val nh = (sw / dstRatio).toInt(); val y = (sh - nh) / 2; Rect(0, y, sw, y + nh)
        }
    }

    /**
     * Wraps one character at a time by measuring with the given Paint, so lines break mid-word.
     * Once maxLines lines are full, the rest of the text is dropped without an ellipsis.
     */
    private fun wrap(text: String, maxWidth: Float, p: Paint, maxLines: Int): List<String> {
        val lines = mutableListOf<String>()
        var line = StringBuilder()
        for (ch in text) {
            if (p.measureText(line.toString() + ch) > maxWidth) { lines.add(line.toString()); line = StringBuilder().append(ch); if (lines.size == maxLines) break } else line.append(ch)
        }
        if (lines.size < maxLines && line.isNotEmpty()) lines.add(line.toString())
        return lines
    }
}
