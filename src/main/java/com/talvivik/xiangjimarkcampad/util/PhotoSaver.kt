/*
 * Saves camera shots with a watermark and manages the stored files. compose draws the shot into a
 * new ARGB bitmap and passes its canvas, size, data and layout to cz1.b. saveWithWatermark writes
 * that result as a JPEG under the app's per-task photos folder and can also copy it to the shared
 * Pictures album. The other methods measure or delete the app's stored files.
 */
package com.talvivik.xiangjimarkcampad.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.FileOutputStream

import o.cz1

object PhotoSaver {
    private const val TAG = "WqPhoto"
    const val ALBUM = "刻痕定点水印相机"

    /** Draws the watermark onto a copy of the shot and saves it. Returns the internal file path. */
    fun saveWithWatermark(context: Context, taskId: Long, src: Bitmap, data: cz1.c,
                          layoutId: Int, alsoGallery: Boolean): String? {
        try {
            val out = compose(src, data, layoutId)

            val dir = File(context.filesDir, "photos/$taskId").apply { mkdirs() }
            val stamp = System.currentTimeMillis()
            val internal = File(dir, "wq_$stamp.jpg")
            FileOutputStream(internal).use { f ->
                out.compress(Bitmap.CompressFormat.JPEG, 92, f)
                f.flush()
            }
            if (alsoGallery) saveToGallery(context, out)
            out.recycle()
            if (out !== src && !src.isRecycled) src.recycle()
            return internal.absolutePath
        } catch (e: Exception) {
            return null
        }
    }

    fun compose(src: Bitmap, data: cz1.c, layoutId: Int): Bitmap {
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawBitmap(src, 0f, 0f, null)
        cz1.b(canvas, out.width, out.height, data, layoutId)
        return out
    }

    fun saveToGallery(context: Context, bmp: Bitmap): Boolean {
        return try {
            val name = "WQ_${System.currentTimeMillis()}.jpg"
            // From Android 10 the image goes through MediaStore. The row is inserted with
            // IS_PENDING 1 so other apps skip it while the bytes are written, then it is set back
            // to 0. Older versions write straight into the public Pictures/ALBUM folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ALBUM)
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: return false
                context.contentResolver.openOutputStream(uri)?.use {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 92, it)
                } ?: return false
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                context.contentResolver.update(uri, values, null, null)
            } else {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM)
                    .apply { mkdirs() }
                val file = File(dir, name)
                FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Sums every file under photos, including all task subfolders; a missing folder or a failed
     * walk counts as 0.
     */
    fun usageBytes(context: Context): Long {
        val root = File(context.filesDir, "photos")
        if (!root.exists()) return 0
        return runCatching { root.walkTopDown().filter { f -> f.isFile }.sumOf { f -> f.length() } }
            .getOrDefault(0L)
    }

    fun deleteTaskPhotos(context: Context, taskId: Long) {
        runCatching { File(context.filesDir, "photos/$taskId").deleteRecursively() }
    }

    fun clearAll(context: Context) {
        // Each deletion runs on its own, so a failure on photos still lets tracks be removed;
        // failures are not reported.
        runCatching { File(context.filesDir, "photos").deleteRecursively() }
        runCatching { File(context.filesDir, "tracks").deleteRecursively() }
    }
}
