/*
 * Immutable record of one field task; TaskStore.transition returns updated copies of it, and
 * workedMillis derives on-site time from its timestamps, where 0 means the event has not happened.
 */
package com.talvivik.xiangjimarkcampad.data.model

/** 外勤任务。时间字段为毫秒时间戳，0 表示未发生。 */
data class FieldTask(
    val id: Long,
    val taskNo: String,
    val title: String,
    val address: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val hasGeo: Boolean = false,
    val planStart: Long = 0L,
    val planEnd: Long = 0L,
    val priority: TaskPriority = TaskPriority.NORMAL,
    val status: TaskStatus = TaskStatus.PENDING,
    val startAt: Long = 0L,
    val doneAt: Long = 0L,
    val canceledAt: Long = 0L,
    val createdAt: Long = 0L,
    val noGeoFlag: Boolean = false,
    val incompleteFlag: Boolean = false,
    val note: String = "",
) {
    /** 在点时长：从到点到完成（进行中则到现在）；从未开始为 0。 */
    fun workedMillis(): Long {
        // A task that was never started, or whose startAt is negative, reports zero.
        if (startAt <= 0) return 0L
        val end = if (status == TaskStatus.ACTIVE) System.currentTimeMillis() else doneAt
        // A task that is not active and whose doneAt is still 0 gives a negative span, which
        // clamps to 0; startAt 1000 and doneAt 61000 give 60000.
        return (end - startAt).coerceAtLeast(0L)
    }
}
