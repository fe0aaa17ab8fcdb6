/*
 * Decodes image files into bitmaps, either whole or shrunk for thumbnails; any exception during
 * decoding becomes null.
 */
package com.talvivik.xiangjimarkcampad.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** 图片解码；文件缺失或无法解码时返回 null。 */
object BitmapUtil {
    fun loadFull(path: String): Bitmap? = runCatching { BitmapFactory.decodeFile(path) }.getOrNull()

    /** 按 2 的幂降采样，解码后宽度不小于 [width]。 */
    fun loadThumb(path: String, width: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // The bounds pass reads only the header, so a width of 0 or less means nothing decodable
        // is there.
        if (bounds.outWidth <= 0) return null
        var sample = 1
        // Doubles the sample while the halved width still reaches the target: a 1000-pixel image
        // with width 300 stops at 2, giving 500 pixels.
        while (bounds.outWidth / (sample * 2) >= width) sample *= 2
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()
}
