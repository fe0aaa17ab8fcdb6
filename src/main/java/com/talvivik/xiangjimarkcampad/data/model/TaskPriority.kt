package com.talvivik.xiangjimarkcampad.data.model

/** 任务优先级。 */
enum class TaskPriority { NORMAL }
