/*
 * Checks PhotoSaver and PackExporter with native Robolectric graphics, so bitmaps are really
 * drawn, encoded and decoded. A uniform gray 800x600 photo makes the watermark measurable by pixel
 * colour, and MediaStore inserts recorded by the shadow content resolver show gallery writes. The
 * file layout under filesDir, with photos per task, tracks and exports, is checked through
 * usageBytes and the cleanup calls.
 */
package com.talvivik.xiangjimarkcampad.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import com.talvivik.xiangjimarkcampad.data.model.FieldTask
import com.talvivik.xiangjimarkcampad.data.model.PhotoMeta
import com.talvivik.xiangjimarkcampad.data.model.TaskStatus
import o.cz1
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoExportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gray = Color.rgb(200, 200, 200)
    /**
     * Watermark content with a known temperature, so both the weather line and the exported
     * temperature are present.
     */
    private val mark = cz1.c(1_780_000_000_000L, "配电房巡检", "浙江省杭州市西湖区文三路", true,
        30.27415, 120.15515, "多云", 24, "门锁已更换")

    private fun photo() = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(gray) }
    /**
     * Only inserts into the external images collection count as gallery saves.
     */
    private fun galleryInserts() = shadowOf(app.contentResolver).insertStatements
        .filter { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }

    @Test
    fun watermarkedPhoto() {
        // The trailing 1 is the layout id; alsoGallery adds one MediaStore insert.
        val path = PhotoSaver.saveWithWatermark(app, 7, photo(), mark, 1, alsoGallery = true)!!
        assertEquals(File(app.filesDir, "photos/7"), File(path).parentFile)
        val out = BitmapFactory.decodeFile(path)
        assertEquals(800, out.width)
        // Top right is untouched; the bottom left holds the dark panel and its white text.
        assertEquals(200f, Color.red(out.getPixel(780, 20)).toFloat(), 4f)
        // Inside the panel, alpha 150 black over gray 200 leaves about 200 × 105/255 ≈ 82 red.
        assertTrue(Color.red(out.getPixel(25, 540)) < 120)
        // Counts columns in the left half with any near-white pixel in the panel rows, which only
        // the text can produce on gray.
        val bright = (0 until 400).count { x -> (450 until 590).any { y -> Color.red(out.getPixel(x, y)) > 235 } }
        assertTrue("white text columns: $bright", bright > 50)
        assertEquals(1, galleryInserts().size)
    }

    @Test
    fun galleryAndStorage() {
        assertTrue(PhotoSaver.saveToGallery(app, photo()))
        val values = galleryInserts().single().contentValues
        // Gallery copies go under Pictures/ in the album folder named by ALBUM.
        assertEquals("Pictures/" + PhotoSaver.ALBUM, values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))

        File(app.filesDir, "photos/1").mkdirs(); File(app.filesDir, "photos/1/a.jpg").writeBytes(ByteArray(300))
        File(app.filesDir, "photos/2").mkdirs(); File(app.filesDir, "photos/2/b.jpg").writeBytes(ByteArray(200))
        File(app.filesDir, "exports").mkdirs(); File(app.filesDir, "exports/p.json").writeText("{}")
        File(app.filesDir, "tracks").mkdirs(); File(app.filesDir, "tracks/1.json").writeText("[]")
        // Only photo files count: 300 + 200 bytes, while the two-byte export and track files are
        // left out.
        assertEquals(500L, PhotoSaver.usageBytes(app))
        PhotoSaver.deleteTaskPhotos(app, 1)
        assertEquals(200L, PhotoSaver.usageBytes(app))
        // clearAll empties photos and deletes the tracks folder but keeps exports.
        PhotoSaver.clearAll(app)
        assertEquals(0L, PhotoSaver.usageBytes(app))
        assertFalse(File(app.filesDir, "tracks").exists())
        assertTrue(File(app.filesDir, "exports/p.json").exists())
    }

    @Test
    fun exportPack() {
        val shot = PhotoSaver.saveWithWatermark(app, 9, photo(), mark, 1, alsoGallery = false)!!
        val task = FieldTask(9, "WQ-20260710-001", "配电房巡检", address = "浙江省杭州市西湖区文三路",
            lat = 30.27415, lng = 120.15515, hasGeo = true, status = TaskStatus.DONE,
            startAt = 1_780_000_000_000L, doneAt = 1_780_005_400_000L, note = "门锁已更换，需复查")
        val photos = listOf(
            PhotoMeta("p1", 9, shot, 1L, weatherText = "多云", temperature = 24),
            PhotoMeta("p2", 9, "/missing.jpg", 2L, layoutId = 5),
        )
        val result = PackExporter.exportPack(app, task, photos, toAlbum = true)
        assertEquals("已导出到相册", result.message)
        val image = BitmapFactory.decodeFile(result.imagePath)
        // The long image is 1080 wide, and its height for this task and photo set is the asserted
        // sum, 1366.
        assertEquals(listOf(1080, 330 + 634 + 16 + 210 + 176), listOf(image.width, image.height))
        assertNotEquals(image.getPixel(300, 500), image.getPixel(800, 500))
        val json = JSONObject(File(result.jsonPath!!).readText())
        // workedMinutes is (doneAt − startAt) / 60000 = 5 400 000 / 60000 = 90.
        assertEquals(listOf("WQ-20260710-001", "已完成", 90L, "门锁已更换，需复查"),
            listOf(json.getString("taskNo"), json.getString("status"), json.getLong("workedMinutes"), json.getString("note")))
        val items = json.getJSONArray("photos")
        // Layout id 5 is unknown, so the second photo reports layout 1's name.
        assertEquals(cz1.k(1), items.getJSONObject(1).getString("layout"))
        assertEquals(24, items.getJSONObject(0).getInt("temperature"))
        // An unknown temperature, Int.MIN_VALUE by default, is written as JSON null.
        assertTrue(items.getJSONObject(1).isNull("temperature"))
        // Only the pack image goes to the album, since the shot itself was saved with alsoGallery
        // false.
        assertEquals(1, galleryInserts().size)
        // Without toAlbum, the message names only the long image.
        assertEquals("已导出长图", PackExporter.exportPack(app, task, photos, toAlbum = false).message)
    }
}
