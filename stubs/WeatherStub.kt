// Stand-in, built with the tests only, for the two weather servers that WeatherRepo asks and that
// can't be reached here: the city backend (GET /api/weather/now?city=) and Open-Meteo
// (GET /v1/forecast?latitude=&longitude=&...). It listens on 127.0.0.1 at a free port, answers
// from the observations its caller gives it and counts the requests it served.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.talvivik.xiangjimarkcampad.util.GeoUtil
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger

class WeatherStub(
    private val cities: Map<String, City> = emptyMap(),
    private val points: List<Point> = emptyList(),
) : AutoCloseable {
    /** What the backend reports for a city: a reading such as "23.6℃" and a phrase such as "多云". */
    data class City(val temperature: String, val weather: String)
    /** An observation at a point: °C and a WMO weather code. */
    data class Point(val lat: Double, val lng: Double, val temperature: Double, val code: Int)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val requests = AtomicInteger()
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/weather/now") { ex ->
            val city = cities[query(ex)["city"]]
            reply(ex, 200, if (city == null) JSONObject().put("code", 0).put("msg", "unknown city")
                else JSONObject().put("code", 1).put("data", JSONObject().put("now",
                    JSONObject().put("temperature", city.temperature).put("weather", city.weather))))
        }
        server.createContext("/v1/forecast") { ex ->
            val q = query(ex)
            val lat = q["latitude"]?.toDoubleOrNull()
            val lng = q["longitude"]?.toDoubleOrNull()
            if (lat == null || lng == null) { reply(ex, 400, JSONObject().put("error", true)); return@createContext }
            // Answers only near a listed point and otherwise returns 404, unlike Open-Meteo, which
            // returns a forecast for any valid coordinate; the stub also ignores the other query
            // parameters and always sends temperature_2m and weather_code, whereas Open-Meteo
            // returns only the variables requested.
            val near = points.map { it to GeoUtil.distanceMeters(lat, lng, it.lat, it.lng) }
                .filter { it.second <= NEAR_METERS }.minByOrNull { it.second }?.first
            reply(ex, if (near == null) 404 else 200, if (near == null) JSONObject().put("error", true)
                else JSONObject().put("current",
                    JSONObject().put("temperature_2m", near.temperature).put("weather_code", near.code)))
        }
        server.start()
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun reply(ex: HttpExchange, status: Int, body: JSONObject) {
        requests.incrementAndGet()
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    private companion object {
        const val NEAR_METERS = 5_000.0
    }
}
