/*
 * Runs WeatherRepo.load against a local WeatherStub whose address is written into both server URL
 * settings before each test, counting HTTP requests to show which server was asked. The backend is
 * asked only when a city is found in the address hint; otherwise, or when it fails, the
 * coordinates go to the Open-Meteo endpoint.
 */
package com.talvivik.xiangjimarkcampad.data.weather

import android.os.Looper
import com.talvivik.xiangjimarkcampad.util.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.WeatherStub

@RunWith(RobolectricTestRunner::class)
class WeatherRepoTest {
    private val stub = WeatherStub(
        cities = mapOf("杭州" to WeatherStub.City("23.6℃", "多云")),
        points = listOf(WeatherStub.Point(30.27, 120.15, 18.4, 61), WeatherStub.Point(30.6, 120.6, 5.0, 0)),
    )

    @Before fun pointSettingsAtStub() {
        Prefs.putString(WeatherRepo.K_BACKEND_URL, stub.baseUrl)
        Prefs.putString(WeatherRepo.K_METEO_URL, stub.baseUrl)
    }

    @After fun stopStub() = stub.close()

    private fun load(lat: Double, lng: Double, hint: String?): WeatherRepo.Weather? {
        var result: WeatherRepo.Weather? = null
        var done = false
        WeatherRepo.load(RuntimeEnvironment.getApplication(), lat, lng, hint) { result = it; done = true }
        // Up to 500 rounds of 20 ms, idling the main looper so a callback posted there can run; 10
        // s without a callback fails the test.
        repeat(500) {
            if (done) return result
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("no weather callback")
    }

    @Test
    fun backendWeatherForCity() {
        // The city is taken from the hint, 23.6℃ rounds to 24 and the phrase 多云 maps to code 2,
        // all in one request.
        val w = load(30.27, 120.15, "浙江省杭州市西湖区文三路")!!
        assertEquals(listOf(24, 2, "多云"), listOf(w.temperature, w.code, w.text))
        assertEquals(1, stub.requests.get())
    }

    @Test
    fun unknownCityFallsBackToOpenMeteo() {
        // The backend does not know this city, so a second request goes to Open-Meteo: 18.4 rounds
        // to 18 and code 61 reads as 小雨.
        val w = load(30.27, 120.15, "江苏省苏州市姑苏区")!!
        assertEquals(listOf(18, 61, "小雨"), listOf(w.temperature, w.code, w.text))
        assertEquals(2, stub.requests.get())
    }

    @Test
    fun addressWithoutCityGoesStraightToOpenMeteo() {
        // Without a city in the hint the backend is skipped.
        assertEquals("小雨", load(30.27, 120.15, "西湖区文三路")?.text)
        assertEquals(1, stub.requests.get())
    }

    @Test
    fun cachedPerGridCell() {
        load(30.27, 120.15, null)
        // The second point shares the first one's one-decimal grid cell, so it is answered from
        // cache without a request.
        assertEquals(18, load(30.2705, 120.1503, null)?.temperature)
        assertEquals(1, stub.requests.get())
        assertEquals(5, load(30.6, 120.6, null)?.temperature)
        assertEquals(2, stub.requests.get())
        assertNull(WeatherRepo.cached(30.27, 120.15))
    }

    @Test
    fun invalidCoordinatesGiveNullAtOnce() {
        var called = false
        // NaN coordinates fail validation, so the callback runs before load returns and nothing is
        // requested.
        WeatherRepo.load(RuntimeEnvironment.getApplication(), Double.NaN, 120.0) { assertNull(it); called = true }
        assertEquals(true, called)
        assertEquals(0, stub.requests.get())
    }

    @Test
    fun bothServersFailingGivesNullAfterThreeTries() {
        // No stub point is near this spot and the backend does not know the city, so each of three
        // attempts asks both servers: 6 requests.
        assertNull(load(31.3, 120.6, "江苏省苏州市姑苏区"))
        assertEquals(6, stub.requests.get())
    }

    @Test
    fun codeFromPhaseOrder() {
        // Compound phrases show which keyword decides the code, and a phrase with no known keyword
        // gives 0.
        assertEquals(listOf(2, 95, 71, 0), listOf("晴转多云", "雷阵雨", "雨夹雪", "冰晶").map(Wmo::codeFromPhase))
    }
}
