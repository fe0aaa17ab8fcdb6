package com.talvivik.xiangjimarkcampad.data.model

/** 轨迹点：时间戳、坐标、精度（米）、速度（米/秒）。 */
data class TrackPoint(val ts: Long, val lat: Double, val lng: Double, val acc: Float, val speed: Float)
