/*
 * Opening FileOutputStream truncates the file, and use closes the stream even when compress
 * throws.
 */
package com.talvivik.xiangjimarkcampad.util

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/** 把位图以 JPEG 写入文件。 */
object FileOutputStreamCompat {
    fun write(file: File, bitmap: Bitmap, quality: Int) {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }
}
