/*
 * Persists field tasks and photo metadata as JSON arrays in Prefs string entries, and keeps each
 * task's GPS track as a JSON file under the app's files directory. Every change loads the whole
 * list, edits it in memory and writes the whole list back. attach should run first, because it
 * stores the context that track paths depend on and records the schema version. Task ids come from
 * the largest stored id, task numbers from a per-day counter, and transition computes status
 * changes without saving them.
 */
package com.talvivik.xiangjimarkcampad.data.store

import android.content.Context
import com.talvivik.xiangjimarkcampad.data.model.FieldTask
import com.talvivik.xiangjimarkcampad.data.model.PhotoMeta
import com.talvivik.xiangjimarkcampad.data.model.TaskPriority
import com.talvivik.xiangjimarkcampad.data.model.TaskStatus
import com.talvivik.xiangjimarkcampad.data.model.TrackPoint
import com.talvivik.xiangjimarkcampad.util.Prefs
import com.talvivik.xiangjimarkcampad.util.TimeUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 任务与照片元数据的本地持久化（SharedPreferences + JSON）。
 */
object TaskStore {

    private const val K_TASKS = "tasks_json"
    private const val K_PHOTOS = "photos_json"
    /**
     * The key is this prefix plus the compact date, for example task_seq_20260710, so each
     * calendar day has its own counter.
     */
    private const val K_SEQ = "task_seq_"  // task_seq_<yyyyMMdd> → 当日计数器

    /**
     * 轨迹存 [filesDir]/tracks/{taskId}.json，不入 SP。context 由 [attach] 注入。
     */
    @Volatile private var appContext: Context? = null
    private const val SCHEMA_VERSION = 1   // schema 基线版本
    private const val K_MIGRATED = "schema_v"

    /**
     * Only the application context is kept, so an Activity passed in is not retained; migration
     * runs on every attach.
     */
    fun attach(context: Context) {
        appContext = context.applicationContext
        migrateIfNeeded()
    }

    /** 轨迹目录；未 attach 时退回当前目录。 */
    private fun trackDir(): File {
        // Before attach, track files resolve against the process working directory instead of app
        // storage.
        val ctx = appContext ?: return File(".")
        // The directory is created on demand, so the paths built by trackFile point into an
        // existing folder.
        return File(ctx.filesDir, "tracks").apply { if (!exists()) mkdirs() }
    }

    /**
     * 整表写入。
     */
    fun saveTasks(tasks: List<FieldTask>) {
        // Replaces the stored array completely and keeps list order, which is how upsert's
        // newest-first order is preserved.
        val arr = JSONArray()
        tasks.forEach { arr.put(taskToJson(it)) }
        Prefs.putString(K_TASKS, arr.toString())
    }
    fun savePhotos(photos: List<PhotoMeta>) {
        val arr = JSONArray()
        photos.forEach { arr.put(photoToJson(it)) }
        Prefs.putString(K_PHOTOS, arr.toString())
    }

    /**
     * 移除照片，返回被移除照片的文件路径（未找到则 null），
     * 由调用方删除源文件。
     */
    fun removePhoto(photoId: String): String? {
        // An unknown id leaves the list unchanged but it is still rewritten, and null is returned.
        val photos = loadPhotos()
        val target = photos.find { it.id == photoId }
        val remaining = photos.filterNot { it.id == photoId }
        savePhotos(remaining)
        return target?.filePath
    }

    /** schema 版本基线。当前 JSON+SP 形态为 v1。 */
    private fun migrateIfNeeded() {
        // A missing key reads as 0, meaning data written before any version was recorded.
        val cur = Prefs.getLong(K_MIGRATED, 0L)
        if (cur < SCHEMA_VERSION) {
            // v0(未写版本)→v1：当前格式即基线，无需改写。
            Prefs.putLong(K_MIGRATED, SCHEMA_VERSION.toLong())
        }
    }

    // ---------- 任务编号（按天计数） ----------
    /** 生成当天自增编号，如 WQ-20260710-001 */
    fun nextTaskNo(now: Long = System.currentTimeMillis()): String {
        // The dashes are removed from the date. Example: a stored counter of 2 for 20260710 gives
        // 3 and "WQ-20260710-003"; padding only widens, so the 1000th task of a day gives
        // "WQ-20260710-1000".
        val day = TimeUtil.ymd(now).replace("-", "")
        val key = K_SEQ + day
        val next = Prefs.getLong(key, 0) + 1
        Prefs.putLong(key, next)
        return "WQ-$day-${next.toString().padStart(3, '0')}"
    }

    // ---------- 任务 ----------
    fun loadTasks(): List<FieldTask> {
        val raw = Prefs.getString(K_TASKS, "")
        if (raw.isBlank()) return emptyList()
        // Blank or malformed JSON both give an empty list, so the next save replaces the corrupt
        // data.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { taskFromJson(arr.getJSONObject(it)) }
        }.getOrElse { emptyList() }
    }

    fun upsert(task: FieldTask) {
        val list = loadTasks().toMutableList()
        val idx = list.indexOfFirst { it.id == task.id }
        // An existing id is replaced in place; a new task goes to index 0, so the stored list runs
        // newest first.
        if (idx >= 0) list[idx] = task else list.add(0, task)
        saveTasks(list)
    }

    fun findTask(id: Long): FieldTask? = loadTasks().find { it.id == id }

    /**
     * An empty store gives 1; deleting the task with the highest id allows that id to be issued
     * again.
     */
    fun nextTaskId(): Long = (loadTasks().maxOfOrNull { it.id } ?: 0L) + 1L

    // ---------- 照片 ----------
    fun loadPhotos(): List<PhotoMeta> {
        val raw = Prefs.getString(K_PHOTOS, "")
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { photoFromJson(arr.getJSONObject(it)) }
        }.getOrElse { emptyList() }
    }

    fun addPhoto(photo: PhotoMeta) {
        val list = loadPhotos().toMutableList()
        // Appended at the end with no duplicate-id check.
        list.add(photo)
        savePhotos(list)
    }

    /**
     * Sorted by capture time, oldest first.
     */
    fun photosOf(taskId: Long): List<PhotoMeta> =
        loadPhotos().filter { it.taskId == taskId }.sortedBy { it.takenAt }

    fun photoCount(taskId: Long): Int = loadPhotos().count { it.taskId == taskId }

    // ---------- 轨迹点 ----------

    /** 追加一个轨迹点到任务轨迹文件（JSON 数组，点数有界） */
    fun appendTrack(taskId: Long, point: TrackPoint) {
        // Example: 2000 stored points plus one make 2001; keeping even indices 0 to 2000 leaves
        // 1001 points, including the new one at index 2000.
        val list = loadTrack(taskId).toMutableList()
        list.add(point)
        // 点数有界：超 2000 点时隔点抽稀，防撑爆文件
        val trimmed = if (list.size > 2000) list.filterIndexed { i, _ -> i % 2 == 0 } else list
        val arr = JSONArray()
        trimmed.forEach { p ->
            arr.put(JSONObject().apply {
                put("ts", p.ts); put("lat", p.lat); put("lng", p.lng)
                // Accuracy and speed are stored as doubles and turned back into floats by
                // loadTrack.
                put("acc", p.acc.toDouble()); put("speed", p.speed.toDouble())
            })
        }
        // A failed write is ignored, and the appended point is lost.
        runCatching { trackFile(taskId).writeText(arr.toString()) }
    }

    /** 读取任务轨迹（无则空列表）。 */
    fun loadTrack(taskId: Long): List<TrackPoint> {
        val f = trackFile(taskId)
        if (!f.exists()) return emptyList()
        return runCatching {
            // An unreadable or malformed file gives an empty list, so the next appendTrack
            // overwrites it with only the new point.
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                arr.getJSONObject(i).let { o ->
                    TrackPoint(
                        o.optLong("ts"), o.optDouble("lat"), o.optDouble("lng"),
                        o.optDouble("acc", 0.0).toFloat(), o.optDouble("speed", 0.0).toFloat()
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * The file is named by the task id and shares the directory rules of trackDir.
     */
    fun trackFile(taskId: Long): File = File(trackDir(), "$taskId.json")

    // ---------- JSON <-> model ----------
    private fun taskToJson(t: FieldTask) = JSONObject().apply {
        put("id", t.id); put("taskNo", t.taskNo); put("title", t.title)
        put("address", t.address); put("lat", t.lat); put("lng", t.lng); put("hasGeo", t.hasGeo)
        put("planStart", t.planStart); put("planEnd", t.planEnd)
        // Enums are stored by name, so a renamed constant reads back as the fallback in
        // taskFromJson.
        put("priority", t.priority.name); put("status", t.status.name)
        put("startAt", t.startAt); put("doneAt", t.doneAt); put("canceledAt", t.canceledAt)
        put("createdAt", t.createdAt); put("noGeoFlag", t.noGeoFlag)
        put("incompleteFlag", t.incompleteFlag); put("note", t.note)
    }

    /**
     * Missing fields become 0, false or empty strings; an unknown priority becomes NORMAL and an
     * unknown status becomes PENDING.
     */
    private fun taskFromJson(o: JSONObject) = FieldTask(
        id = o.optLong("id"), taskNo = o.optString("taskNo"), title = o.optString("title"),
        address = o.optString("address"), lat = o.optDouble("lat", 0.0), lng = o.optDouble("lng", 0.0),
        hasGeo = o.optBoolean("hasGeo", false), planStart = o.optLong("planStart"),
        planEnd = o.optLong("planEnd"),
        priority = runCatching { TaskPriority.valueOf(o.optString("priority")) }.getOrDefault(TaskPriority.NORMAL),
        status = runCatching { TaskStatus.valueOf(o.optString("status")) }.getOrDefault(TaskStatus.PENDING),
        startAt = o.optLong("startAt"), doneAt = o.optLong("doneAt"),
        canceledAt = o.optLong("canceledAt"), createdAt = o.optLong("createdAt"),
        noGeoFlag = o.optBoolean("noGeoFlag", false), incompleteFlag = o.optBoolean("incompleteFlag", false),
        note = o.optString("note"),
    )

    private fun photoToJson(p: PhotoMeta) = JSONObject().apply {
        put("id", p.id); put("taskId", p.taskId); put("filePath", p.filePath)
        put("takenAt", p.takenAt); put("hasGeo", p.hasGeo); put("lat", p.lat); put("lng", p.lng)
        put("address", p.address); put("weatherText", p.weatherText)
        put("temperature", p.temperature); put("layoutId", p.layoutId)
        put("note", p.note)
    }

    /**
     * A missing temperature becomes Int.MIN_VALUE and a missing layoutId becomes 1.
     */
    private fun photoFromJson(o: JSONObject) = PhotoMeta(
        id = o.optString("id"), taskId = o.optLong("taskId"),
        filePath = o.optString("filePath"), takenAt = o.optLong("takenAt"),
        hasGeo = o.optBoolean("hasGeo", false), lat = o.optDouble("lat", 0.0),
        lng = o.optDouble("lng", 0.0), address = o.optString("address"),
        weatherText = o.optString("weatherText"),
        temperature = o.optInt("temperature", Int.MIN_VALUE),
        layoutId = o.optInt("layoutId", 1),
        note = o.optString("note"),
    )

    /**
     * 纯函数形式的状态机。返回迁移后的任务或 null（非法迁移）。
     * 允许：PENDING→ACTIVE、PENDING→CANCELED、ACTIVE→DONE、ACTIVE→CANCELED、
     * DONE→DONE（刷新完成时间）；CANCELED 不可恢复。
     * 目标状态对应的时间戳字段写入 [now]。
     */
    fun transition(task: FieldTask, target: TaskStatus, now: Long = System.currentTimeMillis()): FieldTask? {
        // The current and target statuses are paired and matched against the allowed moves.
        val allowed = when (task.status to target) {
            TaskStatus.PENDING to TaskStatus.ACTIVE -> true
            TaskStatus.ACTIVE to TaskStatus.DONE -> true
            TaskStatus.PENDING to TaskStatus.CANCELED -> true
            TaskStatus.ACTIVE to TaskStatus.CANCELED -> true
            TaskStatus.DONE to TaskStatus.DONE -> true
            else -> false
        }
        if (!allowed) return null
        return when (target) {
            TaskStatus.ACTIVE -> task.copy(
                status = TaskStatus.ACTIVE,
                startAt = if (task.startAt > 0) task.startAt else now
            )
            // DONE to DONE also reaches this branch and overwrites doneAt with now.
            TaskStatus.DONE -> task.copy(status = TaskStatus.DONE, doneAt = now)
            TaskStatus.CANCELED -> task.copy(status = TaskStatus.CANCELED, canceledAt = now)
            // No move into PENDING passes the check above, so this branch only makes the when
            // cover every status.
            TaskStatus.PENDING -> task
        }
    }

    /**
     * Removes the task, its photo metadata and its track file; image files named by the removed
     * photos stay on disk, and a missing track file is ignored.
     */
    fun deleteTask(id: Long) {
        saveTasks(loadTasks().filterNot { it.id == id })
        savePhotos(loadPhotos().filterNot { it.taskId == id })
        trackFile(id).delete()
    }
}
