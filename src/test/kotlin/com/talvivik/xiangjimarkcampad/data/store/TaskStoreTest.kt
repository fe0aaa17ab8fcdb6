/*
 * Checks TaskStore bookkeeping under Robolectric, relying on each test starting from an empty
 * store: task ids and day-numbered task numbers, list order on upsert, cascading deletes, the
 * status transition table, and photo records per task.
 */
package com.talvivik.xiangjimarkcampad.data.store

import com.talvivik.xiangjimarkcampad.data.model.FieldTask
import com.talvivik.xiangjimarkcampad.data.model.PhotoMeta
import com.talvivik.xiangjimarkcampad.data.model.TaskStatus
import com.talvivik.xiangjimarkcampad.data.model.TrackPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class TaskStoreTest {
    /**
     * Noon local time keeps the timestamp well inside the intended calendar day in the default
     * zone.
     */
    private fun at(y: Int, m: Int, d: Int) =
        LocalDateTime.of(y, m, d, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Uses a fixed WQ-id number instead of nextTaskNo, so tests that only need distinct tasks
     * consume no day counter.
     */
    private fun task(id: Long, title: String = "巡检$id") = FieldTask(id, "WQ-$id", title)

    @Test
    fun taskRecords() {
        val id = TaskStore.nextTaskId()
        TaskStore.upsert(FieldTask(id, TaskStore.nextTaskNo(at(2026, 7, 10)), "配电房巡检"))
        // On an empty store the first id is 1, and the next one counts past the saved task.
        assertEquals(1L, id)
        // The number is WQ-, then the yyyyMMdd of the given time, then a three-digit counter.
        assertEquals("WQ-20260710-001", TaskStore.findTask(1)?.taskNo)
        assertEquals(2L, TaskStore.nextTaskId())
        TaskStore.deleteTask(1)
        assertTrue(TaskStore.loadTasks().isEmpty())
    }

    @Test
    fun dayNumberRestartsEachDayAndPads() {
        assertEquals("WQ-20260710-001", TaskStore.nextTaskNo(at(2026, 7, 10)))
        assertEquals("WQ-20260710-002", TaskStore.nextTaskNo(at(2026, 7, 10)))
        assertEquals("WQ-20260711-001", TaskStore.nextTaskNo(at(2026, 7, 11)))
        // Counters are kept per date, so returning to an earlier day continues at 003 rather than
        // restarting; each call consumes a number even if nothing is saved.
        assertEquals("WQ-20260710-003", TaskStore.nextTaskNo(at(2026, 7, 10)))
    }

    @Test
    fun upsertPutsNewFirstAndReplacesInPlace() {
        TaskStore.upsert(task(1)); TaskStore.upsert(task(2)); TaskStore.upsert(task(3))
        TaskStore.upsert(task(2, "改名"))
        // New ids go to the front, while re-upserting id 2 keeps its place and replaces its
        // fields.
        assertEquals(listOf(3L, 2L, 1L), TaskStore.loadTasks().map { it.id })
        assertEquals("改名", TaskStore.findTask(2)?.title)
    }

    @Test
    fun deleteRemovesPhotoRecordsAndTrackFile() {
        TaskStore.upsert(task(1)); TaskStore.upsert(task(2))
        TaskStore.addPhoto(PhotoMeta("a", 1, "/a.jpg", 1L))
        TaskStore.addPhoto(PhotoMeta("b", 2, "/b.jpg", 1L))
        TaskStore.appendTrack(1, TrackPoint(1L, 30.0, 120.0, 5f, 0f))
        assertTrue(TaskStore.trackFile(1).exists())
        // Deleting task 1 removes only its own photo records and its track file; task 2's photo
        // stays.
        TaskStore.deleteTask(1)
        assertNull(TaskStore.findTask(1))
        assertEquals(0, TaskStore.photoCount(1))
        assertEquals(1, TaskStore.photoCount(2))
        assertFalse(TaskStore.trackFile(1).exists())
    }

    @Test
    fun statusFlow() {
        val started = TaskStore.transition(task(1), TaskStatus.ACTIVE, now = 1_000L)!!
        val done = TaskStore.transition(started, TaskStatus.DONE, now = 61_000L)!!
        assertEquals(TaskStatus.DONE, done.status)
        // ACTIVE at 1000 and DONE at 61000 give 60000 ms worked, measured from startAt to doneAt.
        assertEquals(60_000L, done.workedMillis())
        // A finished task cannot be cancelled; refusal is signalled by null, not an exception.
        assertNull(TaskStore.transition(done, TaskStatus.CANCELED))
    }

    @Test
    fun everyMoveIsAllowedOrRefusedAndCanceledStays() {
        // All 16 pairs are tried, and any pair missing here must return null, which covers every
        // move out of CANCELED; DONE→DONE is accepted.
        val allowed = setOf(
            TaskStatus.PENDING to TaskStatus.ACTIVE, TaskStatus.PENDING to TaskStatus.CANCELED,
            TaskStatus.ACTIVE to TaskStatus.DONE, TaskStatus.ACTIVE to TaskStatus.CANCELED,
            TaskStatus.DONE to TaskStatus.DONE,
        )
        for (from in TaskStatus.values()) for (to in TaskStatus.values()) {
            val moved = TaskStore.transition(task(1).copy(status = from), to, now = 5L)
            assertEquals("$from→$to", (from to to) in allowed, moved != null)
            if (moved != null) assertEquals(to, moved.status)
        }
        val canceled = TaskStore.transition(task(1), TaskStatus.CANCELED, now = 7L)!!
        // Cancelling records now in canceledAt.
        assertEquals(7L, canceled.canceledAt)
    }

    @Test
    fun firstStartTimeIsKept() {
        // A task whose startAt is already set keeps it when made ACTIVE again, so worked time
        // counts from the first start.
        val resumed = TaskStore.transition(task(1).copy(startAt = 100L), TaskStatus.ACTIVE, now = 900L)
        assertEquals(100L, resumed?.startAt)
    }

    @Test
    fun photoRecords() {
        TaskStore.addPhoto(PhotoMeta("late", 1, "/late.jpg", 20L))
        TaskStore.addPhoto(PhotoMeta("early", 1, "/early.jpg", 10L))
        TaskStore.addPhoto(PhotoMeta("other", 2, "/other.jpg", 5L))
        // photosOf filters by task and sorts by takenAt ascending, not by insertion order.
        assertEquals(listOf("early", "late"), TaskStore.photosOf(1).map { it.id })
        assertEquals(2, TaskStore.photoCount(1))
        assertEquals("/late.jpg", TaskStore.removePhoto("late"))
        // removePhoto returns the removed file path, and null when the id is unknown.
        assertNull(TaskStore.removePhoto("late"))
        assertEquals(1, TaskStore.photoCount(1))
    }
}
