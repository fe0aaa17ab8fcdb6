/*
 * Lifecycle states; the label text is what exports write, such as 已完成 for DONE.
 */
package com.talvivik.xiangjimarkcampad.data.model

/** 任务状态；[label] 为中文显示名。 */
enum class TaskStatus(val label: String) {
    PENDING("待开始"),
    ACTIVE("进行中"),
    DONE("已完成"),
    CANCELED("已取消"),
}
