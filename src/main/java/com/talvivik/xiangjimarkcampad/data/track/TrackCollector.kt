/*
 * Records a location track for one task at a time. start registers one listener with the GPS and
 * network providers on the main looper. Each fix goes through onPoint, which filters it and
 * appends it to the task's stored track through TaskStore. The object holds the shared state
 * (manager, listener, current task and last accepted point), and stop clears all of it. start
 * calls stop first, so only one listener is ever registered. Because lastPoint is seeded from the
 * stored track, filtering continues from the last saved point across restarts.
 */
package com.talvivik.xiangjimarkcampad.data.track

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import com.talvivik.xiangjimarkcampad.data.model.TrackPoint
import com.talvivik.xiangjimarkcampad.data.store.TaskStore
import com.talvivik.xiangjimarkcampad.util.GeoUtil

/**
 * 轨迹采集：仅在有任务（currentTaskId>0）且坐标有效时静默写入。
 * 过滤规则：精度差（>50m）、时间间隔+距离过小、速度异常（>120 km/h）。
 */
object TrackCollector {
    private const val TAG = "WqTrack"

    /**
     * Both thresholds go to requestLocationUpdates and are checked again in onPoint, because fixes
     * from two providers can still arrive closer together than this.
     */
    private const val MIN_TIME_MS = 30_000L
    private const val MIN_DIST_M = 30f
    private const val MAX_ACC_M = 50f
    private const val MAX_SPEED_KMH = 120.0

    private var manager: LocationManager? = null
    private var listener: LocationListener? = null
    private var currentTaskId: Long = -1L
    private var lastPoint: TrackPoint? = null

    fun isRunning(taskId: Long): Boolean = currentTaskId == taskId && listener != null

    @SuppressLint("MissingPermission")
    fun start(ctx: Context, taskId: Long) {
        if (taskId <= 0) return
        // If this task already has a listener, it is kept rather than registered again.
        if (currentTaskId == taskId && listener != null) return
        stop()

        val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) return

        val lm = ctx.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val l = object : LocationListener {
            override fun onLocationChanged(location: Location) { onPoint(location) }
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        manager = lm
        listener = l
        currentTaskId = taskId
        lastPoint = TaskStore.loadTrack(taskId).lastOrNull()

        // Each provider is registered only if it is enabled at this moment, and exceptions from
        // the location service are swallowed.
        runCatching {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DIST_M, l, Looper.getMainLooper())
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DIST_M, l, Looper.getMainLooper())
            }
        }
    }

    fun stop() {
        val lm = manager
        val l = listener
        if (lm != null && l != null) {
            runCatching { lm.removeUpdates(l) }
        }
        manager = null
        listener = null
        currentTaskId = -1L
        lastPoint = null
    }

    private fun onPoint(loc: Location) {
        val taskId = currentTaskId
        if (taskId <= 0) return
        // A fix without accuracy counts as 0 m, so it always passes the 50 m check.
        val acc = if (loc.hasAccuracy()) loc.accuracy else 0f
        if (acc > MAX_ACC_M) return
        if (!GeoUtil.valid(loc.latitude, loc.longitude)) return

        val now = System.currentTimeMillis()
        val last = lastPoint
        if (last != null) {
            val dt = (now - last.ts) / 1000.0
            val d = GeoUtil.distanceMeters(last.lat, last.lng, loc.latitude, loc.longitude)
            // A point is dropped only when it is both under 30 s and under 30 m from the last
            // point. For example, 10 s and 80 m passes.
            if (dt < MIN_TIME_MS / 1000.0 && d < MIN_DIST_M) return
            // Speed is implied from straight-line distance. For example, 1000 m in 20 s is 50 m/s,
            // which is 180 km/h, above 120, so the point is dropped.
            if (dt > 0 && (d / dt * 3.6) > MAX_SPEED_KMH) return
        }
        val p = TrackPoint(
            ts = now,
            lat = loc.latitude,
            lng = loc.longitude,
            acc = acc,
            speed = if (loc.hasSpeed()) loc.speed else 0f
        )
        // lastPoint advances even if the store write fails, so later fixes are compared against
        // this point.
        lastPoint = p
        runCatching { TaskStore.appendTrack(taskId, p) }
    }
}
