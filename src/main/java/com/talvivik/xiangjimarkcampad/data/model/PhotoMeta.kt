package com.talvivik.xiangjimarkcampad.data.model

/** 照片元数据；[temperature] 为 Int.MIN_VALUE 表示未知。 */
data class PhotoMeta(
    val id: String,
    val taskId: Long,
    val filePath: String,
    val takenAt: Long,
    val hasGeo: Boolean = false,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val address: String = "",
    val weatherText: String = "",
    val temperature: Int = Int.MIN_VALUE,
    val layoutId: Int = 1,
    val note: String = "",
)
