/*
 * Fetches current weather for a coordinate. load returns the cached value when the coordinate's
 * grid key matches and the entry is fresh. Otherwise, on a single background thread, it tries up
 * to three times. Each try queries the backend by a city name parsed from the address hint, then
 * falls back to Open-Meteo by latitude and longitude. A successful result overwrites the one
 * cached entry in Prefs, and the callback is posted to the main thread. Both service base URLs are
 * read from Prefs on every request, so a change applies from the next call.
 */
package com.talvivik.xiangjimarkcampad.data.weather

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.talvivik.xiangjimarkcampad.util.GeoUtil
import com.talvivik.xiangjimarkcampad.util.Prefs
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.ZoneId
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 天气：优先按地址中的城市名查询后端，失败回退 Open-Meteo；结果按网格缓存 30 分钟。
 */
object WeatherRepo {
    private const val TAG = "WqWeather"
    /**
     * cached ignores entries older than 30 minutes.
     */
    private const val TTL_MS = 30 * 60 * 1000L
    private const val K_CACHE = "weather_cache"
    /** 两个天气服务的基址设置（[Prefs]），默认即线上地址。 */
    const val K_BACKEND_URL = "weather_backend_url"
    const val K_METEO_URL = "weather_meteo_url"

    /**
     * There is one worker thread, so concurrent load calls run their requests one after another.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    data class Weather(val temperature: Int, val code: Int, val text: String, val at: Long)

    /** 地址 → 城市名（取“市”之前部分，去掉“中国”与省份前缀） */
    private fun cityFromAddress(hint: String?): String? {
        val a = hint?.takeIf { it.isNotBlank() } ?: return null
        val idx = a.indexOf('市')
        // If there is no '市', or '市' is the first character, there is no city and the backend is
        // skipped.
        if (idx <= 0) return null
        // For example, "中国浙江省杭州市西湖区" becomes "中国浙江省杭州", then "浙江省杭州", then "杭州" after the last
        // '省'.
        var city = a.substring(0, idx).replace("中国", "").trim()
        val p = city.lastIndexOf('省')
        if (p >= 0) city = city.substring(p + 1)
        return city
    }

    /** 后端实时天气 api/weather/now?city=；失败返回 null */
    private fun requestBackendNow(city: String): Weather? = runCatching {
        val url = "${Prefs.getString(K_BACKEND_URL, "https://api.backend.example")}/api/weather/now?city=${URLEncoder.encode(city, "UTF-8")}"
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 4000
        conn.readTimeout = 4000
        conn.requestMethod = "GET"
        // Inside the inline runCatching, these returns exit requestBackendNow itself with null;
        // finally disconnects on each of them.
        try {
            if (conn.responseCode != 200) return null
            // The body must have code equal to 1, and data.now must hold a temperature string,
            // possibly ending in ℃, and a weather phrase.
            val root = JSONObject(BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { it.readText() })
            if (root.optInt("code") != 1) return null
            val now = root.getJSONObject("data").getJSONObject("now")
            // For example, "23.6℃" parses to 23.6 and rounds to 24. Unparsable text gives null.
            val temp = now.optString("temperature").replace("℃", "").trim().toDoubleOrNull()?.let { Math.round(it).toInt() } ?: return null
            val phase = now.optString("weather").takeIf { it.isNotBlank() } ?: return null
            val code = Wmo.codeFromPhase(phase)
            // The backend phrase is kept as the text, and only the code is derived from it.
            Weather(temp, code, phase, System.currentTimeMillis())
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    /**
     * The Open-Meteo part throws on a non-200 status or on network or JSON errors, and load
     * catches these per attempt.
     */
    private fun requestOnce(lat: Double, lng: Double, addressHint: String?): Weather {
        cityFromAddress(addressHint)?.let { city ->
            requestBackendNow(city)?.let { return it }
        }
        val tz = URLEncoder.encode(ZoneId.systemDefault().id, "UTF-8")
        // Only current temperature_2m and weather_code are requested, in the device's default time
        // zone.
        val url = "${Prefs.getString(K_METEO_URL, "https://api.open-meteo.com")}/v1/forecast?latitude=$lat&longitude=$lng&current=temperature_2m,weather_code&timezone=$tz"
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/json")
        return try {
            if (conn.responseCode != 200) {
                throw IOException("HTTP ${conn.responseCode}")
            }
            val json = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
            val cur = JSONObject(json).getJSONObject("current")
            val temp = Math.round(cur.getDouble("temperature_2m")).toInt()
            val code = cur.getInt("weather_code")
            // The text comes from Wmo.label, since this response carries only a numeric code.
            Weather(temp, code, Wmo.label(code), System.currentTimeMillis())
        } finally {
            conn.disconnect()
        }
    }

    fun cached(lat: Double, lng: Double): Weather? {
        if (!GeoUtil.valid(lat, lng)) return null
        // Only one location is cached at a time, so a result for another grid cell replaces it.
        val raw = Prefs.getString(K_CACHE, "")
        if (raw.isBlank()) return null
        return runCatching {
            val o = JSONObject(raw)
            // runCatching is inline, so these returns exit cached itself. A missing or malformed
            // entry also yields null.
            if (o.optString("key") != GeoUtil.gridKey(lat, lng)) return null
            val at = o.optLong("at")
            // For example, an entry saved 31 minutes ago is 1,860,000 ms old, which exceeds TTL_MS
            // of 1,800,000, so the result is null.
            if (System.currentTimeMillis() - at > TTL_MS) return null
            Weather(o.optInt("temp"), o.optInt("code"), o.optString("text"), at)
        }.getOrNull()
    }

    /** 带缓存；失败回调 null */
    fun load(ctx: Context, lat: Double, lng: Double, addressHint: String? = null, onResult: (Weather?) -> Unit) {
        // Invalid coordinates and cache hits call onResult synchronously on the caller's thread;
        // only network results arrive through main.post.
        if (!GeoUtil.valid(lat, lng)) {
            onResult(null)
            return
        }
        cached(lat, lng)?.let {
            onResult(it)
            return
        }
        io.execute {
            // 最多请求 3 次，间隔 1s、2s 退避
            var weather: Weather? = null
            repeat(3) { attempt ->
                if (weather != null) return@repeat
                if (attempt > 0) {
                    runCatching { Thread.sleep(1000L shl (attempt - 1)) }
                }
                weather = runCatching { requestOnce(lat, lng, addressHint) }.getOrNull()
            }
            weather?.let {
                // A failed cache write is ignored, and the result is still delivered.
                runCatching {
                    Prefs.putString(
                        K_CACHE,
                        JSONObject()
                            .put("key", GeoUtil.gridKey(lat, lng))
                            .put("temp", it.temperature)
                            .put("code", it.code)
                            .put("text", it.text)
                            .put("at", it.at)
                            .toString()
                    )
                }
            }
            val w = weather
            main.post { onResult(w) }
        }
    }
}
