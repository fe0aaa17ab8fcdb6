/*
 * Gets a device location fix from the GPS and network providers and turns coordinates into a
 * Chinese address string. start() seeds latest from the newest last-known location, then registers
 * one listener for both providers on the main looper. requestFix() builds on start() by polling
 * latest every 500 ms until a fresh fix with accuracy of 200 or less arrives or the timeout
 * passes, then calls stop(). resolveAddress() runs Geocoder lookups one at a time on a background
 * thread and posts the result to the main thread. Successful lookups are kept in addressCache,
 * which cachedAddress() reads without blocking.
 */
package com.talvivik.xiangjimarkcampad.data.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 相机内定位：系统 GPS + 网络定位拿 fix，离线 [Geocoder] 反查地址并按位置缓存。
 */
object LocationHelper {
    private const val TAG = "WqLocation"

    /**
     * at is epoch milliseconds: the provider's own time for a last-known location, or the receipt
     * time for a live update.
     */
    data class Fix(val lat: Double, val lng: Double, val accuracy: Float, val at: Long)

    /**
     * Volatile because requestFix's polling reads it, while start() can write it on the caller's
     * thread and the listener writes it on the main thread.
     */
    @Volatile
    var latest: Fix? = null
        private set
    /**
     * manager and listener are set while updates are registered and cleared together by stop(); a
     * non-null listener makes a second start() return early.
     */
    private var manager: LocationManager? = null
    private var listener: LocationListener? = null
    private val main = Handler(Looper.getMainLooper())

    // 同一位置（保留 3 位小数 ≈ 110m）命中 Geocoder 缓存
    private val addressCache = ConcurrentHashMap<String, String>()
    /**
     * A single thread means Geocoder calls run one at a time, in the order they were queued.
     */
    private val geoExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** 当前缓存 GPS 反查地址（没命中返回 ""）；调 [resolveAddress] 填充缓存。 */
    fun cachedAddress(lat: Double, lng: Double): String {
        // Rounds to 3 decimals, so 31.23049 and 31.23051 both give the key "31.230_…" and share
        // one address.
        val key = String.format(Locale.US, "%.3f_%.3f", lat, lng)
        return addressCache[key].orEmpty()
    }

    /**
     * 离线 GPS Geocoder 反查（单线程池串行）：
     *  - 命中缓存直接回调
     *  - 未命中异步拉 [Geocoder.getFromLocation]，成功才写缓存，失败不缓存让下次重试
     *  - 失败时回调 null
     */
    fun resolveAddress(context: Context, lat: Double, lng: Double, onResult: (String?) -> Unit) {
        val key = String.format(Locale.US, "%.3f_%.3f", lat, lng)
        // On a cache hit the callback runs right away on the caller's thread, not through the main
        // handler.
        addressCache[key]?.let { onResult(it); return }
        geoExecutor.execute { geocode(context, lat, lng, key, onResult) }
    }

    private fun geocode(context: Context, lat: Double, lng: Double, key: String, onResult: (String?) -> Unit) {
        runCatching {
            if (!Geocoder.isPresent()) null
            else {
                @Suppress("DEPRECATION")
                val list = Geocoder(context.applicationContext, Locale.CHINA)
                    .getFromLocation(lat, lng, 1)
                list?.firstOrNull()?.let { a ->
                    // 拼 省/市/区/道路/地点名；去重，并跳过已包含在已拼内容里的片段
                    val parts = listOf(a.adminArea, a.locality, a.subLocality, a.thoroughfare, a.featureName)
                    StringBuilder().also { sb ->
                        parts.distinctBy { it.orEmpty() }
                            .forEach { if (it != null && it.isNotBlank() && !sb.contains(it)) sb.append(it) }
                    }.toString().trim()
                }
            }
        }.getOrNull()?.takeIf { it.isNotBlank() && it.length >= 4 }?.also { addressCache[key] = it }.also { resolved ->
            // 主线程回传
            main.post { onResult(resolved) }
        }
    }

    /** 是否有精确或粗略定位权限。 */
    fun hasPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * 请求一次定位：
     *  - 反复轮询 [start] 种下的 [latest]，只要在 `timeoutMs` 内且 `accuracy ≤ 200` 立即回调。
     *  - 超过 `timeoutMs`（默认 8s）仍没有满足的 fix 时回调 null。
     */
    fun requestFix(context: Context, timeoutMs: Long = 8_000L, onResult: (Fix?) -> Unit) {
        // done is read and set only on the main thread, by the listener callback and the tick.
        // Whichever reaches a result first ends the wait for both.
        if (!hasPermission(context)) { onResult(null); return }
        val t0 = System.currentTimeMillis()
        var done = false
        start(context) { fix ->
            if (!done && fix.accuracy <= 200f && System.currentTimeMillis() - fix.at < timeoutMs) { done = true; stop(); onResult(fix) }
        }
        // 主线程每 500ms 轮询
        val tick = object : Runnable {
            override fun run() {
                if (done) return
                val current = latest
                val fresh = current != null && System.currentTimeMillis() - current.at < timeoutMs
                if (current != null && fresh && current.accuracy <= 200f) {
                    done = true; stop(); onResult(current); return
                }
                // With the defaults, the tick gives up on its 16th run, at about 8 s, and reports
                // null.
                if (System.currentTimeMillis() - t0 >= timeoutMs) { done = true; stop(); onResult(null); return }
                main.postDelayed(this, 500L)
            }
        }
        main.postDelayed(tick, 500L)
    }

    @SuppressLint("MissingPermission")
    fun start(context: Context, onUpdate: ((Fix) -> Unit)? = null) {
        // If updates are already running, onUpdate is not installed. requestFix then relies only
        // on polling latest.
        if (!hasPermission(context) || listener != null) return
        val lm = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        manager = lm
        // 先拿缓存 fix，有数据立刻回调一次
        runCatching {
            bestLastKnown(lm)?.let { loc ->
                val fix = Fix(loc.latitude, loc.longitude, loc.accuracy, loc.time)
                latest = fix
                onUpdate?.invoke(fix)
            }
        }
        // onUpdate may already have called stop(); then nothing is registered.
        if (manager == null) return
        val l = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                // A location without accuracy is stored as 0, which passes the 200 m check.
                val fix = Fix(loc.latitude, loc.longitude, if (loc.hasAccuracy()) loc.accuracy else 0f, System.currentTimeMillis())
                latest = fix
                onUpdate?.invoke(fix)
            }
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
        }
        listener = l
        // GPS + NETWORK 同时注册；minTime=2s / minDistance=5m
        runCatching {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                // Updates at most every 2 s and 5 m. A disabled provider is skipped, and errors
                // from registering are swallowed.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 5f, l, Looper.getMainLooper())
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 5f, l, Looper.getMainLooper())
        }
    }

    fun stop() {
        runCatching {
            val lm = manager ?: return@runCatching
            listener?.let { lm.removeUpdates(it) }
        }
        // The fields are cleared even if removeUpdates throws, so start() can register again
        // afterwards.
        listener = null
        manager = null
    }

    @SuppressLint("MissingPermission")
    private fun bestLastKnown(lm: LocationManager): Location? {
        val gps = runCatching { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
        val net = runCatching { lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
        // Picks the newer of the two locations by time, without looking at accuracy.
        return listOfNotNull(gps, net).maxByOrNull { it.time }
    }
}
