/*
 * Exercises LocationHelper and TrackCollector against Robolectric's shadow LocationManager and a
 * fake Geocoder. Fixes are fed either as last-known locations or through the single update
 * listener the code registers, and tests check that listeners are removed once answered or
 * stopped. Track tests read back what TaskStore persisted, and the After hook resets the shared
 * singletons so state does not leak between tests.
 */
package com.talvivik.xiangjimarkcampad.data.location

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.talvivik.xiangjimarkcampad.data.model.TrackPoint
import com.talvivik.xiangjimarkcampad.data.store.TaskStore
import com.talvivik.xiangjimarkcampad.data.track.TrackCollector
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration
import java.util.Locale

/** Geocoder answering with [address] (none when null). */
@Implements(Geocoder::class)
class AddressGeocoder {
    /**
     * Held in the companion because Robolectric creates shadow instances itself; each test sets it
     * and the After hook clears it.
     */
    companion object {
        var address: Address? = null
        /**
         * Reports a geocoder as available so the code under test goes on to call getFromLocation.
         */
        @JvmStatic @Implementation fun isPresent() = true
    }
    /**
     * Returns at most one result whatever the coordinates and max.
     */
    @Implementation fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> = listOfNotNull(address)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AddressGeocoder::class])
class LocationJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Callbacks and postDelayed timeouts posted to the main looper only run when this shadow is
     * idled.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun loc(lat: Double, lng: Double, acc: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = acc; time = System.currentTimeMillis()
    }

    /** Runs the main looper, in real and looper time, until [done] or about 3 s. */
    private fun await(done: () -> Boolean) {
        // Sleeps for work done on other threads and advances looper time so delayed timeouts fire;
        // 150 rounds of 20 ms make the 3 s cap, after which it returns without failing.
        repeat(150) { if (done()) return; Thread.sleep(20); looper.idleFor(Duration.ofMillis(20)) }
    }

    /**
     * Since nothing idles the looper here, the Boolean tells whether the callback ran before
     * requestFix returned, paired with the fix it got.
     */
    private fun fix(timeoutMs: Long = 8_000L): Pair<Boolean, LocationHelper.Fix?> {
        var called = false
        var result: LocationHelper.Fix? = null
        LocationHelper.requestFix(app, timeoutMs) { result = it; called = true }
        return called to result
    }

    /**
     * LocationHelper, TrackCollector and the fake geocoder address are process-wide, so they are
     * reset after each test.
     */
    @After fun stopAll() { LocationHelper.stop(); TrackCollector.stop(); AddressGeocoder.address = null }

    @Test
    fun locationFix() {
        grant()
        // A fresh 20 m GPS last-known location is accepted at once, becomes LocationHelper.latest
        // and leaves no listener registered.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc(30.27, 120.15, 20f))
        val (called, fix) = fix()
        assertTrue(called)
        assertEquals(30.27, fix!!.lat, 0.0)
        assertEquals(fix, LocationHelper.latest)
        assertTrue(shadowOf(lm).locationUpdateListeners.isEmpty())
        // Accurate but three hours old: not a current fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc(30.27, 120.15, 20f).apply { time -= 10_800_000L })
        // Refusal shows as no synchronous callback: requestFix keeps waiting for updates instead.
        assertEquals(false to null, fix())
    }

    @Test
    fun fixRulesAndListener() {
        // Without the location permission the request answers null synchronously.
        assertEquals(true to null, fix())
        grant()
        var result: LocationHelper.Fix? = null
        LocationHelper.requestFix(app) { result = it }
        // With permission and no usable last-known fix, exactly one listener is registered until a
        // fix arrives.
        assertEquals(1, shadowOf(lm).locationUpdateListeners.size)
        shadowOf(lm).simulateLocation(loc(30.28, 120.16, 15f))
        await { result != null }
        assertEquals(30.28, result!!.lat, 0.0)
        // Delivering the fix also unregisters the listener.
        assertTrue(shadowOf(lm).locationUpdateListeners.isEmpty())

        // A 500 m accuracy is too coarse to use, so with the 600 ms timeout the callback gets null
        // once await advances the looper.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc(30.29, 120.17, 500f))
        var timedOut = false
        LocationHelper.requestFix(app, timeoutMs = 600L) { timedOut = it == null }
        await { timedOut }
        assertTrue(timedOut)

        // start keeps a single continuous listener, which stop removes.
        LocationHelper.start(app)
        assertEquals(1, shadowOf(lm).locationUpdateListeners.size)
        LocationHelper.stop()
        assertTrue(shadowOf(lm).locationUpdateListeners.isEmpty())
    }

    private fun resolve(lat: Double, lng: Double): String? {
        var result: String? = null
        var called = false
        LocationHelper.resolveAddress(app, lat, lng) { result = it; called = true }
        await { called }
        return result
    }

    @Test
    fun addressJoinedWithoutRepeatsAndCached() {
        // featureName repeats the district and street already present, so the joined result must
        // not contain them twice.
        AddressGeocoder.address = Address(Locale.CHINA).apply {
            adminArea = "浙江省"; locality = "杭州市"; subLocality = "西湖区"
            thoroughfare = "文三路"; featureName = "西湖区文三路"
        }
        assertEquals("浙江省杭州市西湖区文三路", resolve(30.2741, 120.1551))
        // A point about 22 m away (0.0001° north, 0.0002° west) reads the same cached address
        // without geocoding.
        assertEquals("浙江省杭州市西湖区文三路", LocationHelper.cachedAddress(30.2742, 120.1549))
    }

    @Test
    fun failedOrShortAddressIsNotCached() {
        // No geocoder result yields null.
        assertNull(resolve(31.23, 121.47))
        AddressGeocoder.address = Address(Locale.CHINA).apply { locality = "上海市" }
        // A city-only address is also rejected, and neither failure is cached, so cachedAddress
        // gives an empty string.
        assertNull(resolve(31.23, 121.47))
        assertEquals("", LocationHelper.cachedAddress(31.23, 121.47))
    }

    @Test
    fun trackOfActiveTask() {
        // Without permission start does nothing, so the collector is not running for task 1.
        TrackCollector.start(app, 1)
        assertFalse(TrackCollector.isRunning(1))
        grant()
        TrackCollector.start(app, 1)
        assertTrue(TrackCollector.isRunning(1))
        shadowOf(lm).simulateLocation(loc(30.27, 120.15, 10f))
        looper.idle()
        // One accepted fix is appended straight to the task's track file under tracks/.
        assertEquals(listOf(30.27), TaskStore.loadTrack(1).map { it.lat })
        assertTrue(TaskStore.trackFile(1).path.endsWith("tracks/1.json"))
        TrackCollector.stop()
        assertFalse(TrackCollector.isRunning(1))
        // stop both ends the run and unregisters its listener.
        assertTrue(shadowOf(lm).locationUpdateListeners.isEmpty())
    }

    @Test
    fun trackFiltersDropBadFixes() {
        grant()
        // The last stored point, 20 s old, is where the filters start from.
        TaskStore.appendTrack(2, TrackPoint(System.currentTimeMillis() - 20_000L, 30.0, 120.0, 5f, 0f))
        TrackCollector.start(app, 2)
        // Calling the registered listener directly judges each fix synchronously, without idling
        // the looper.
        val listener = shadowOf(lm).locationUpdateListeners.first()
        listener.onLocationChanged(loc(30.001, 120.0, 80f))  // worse than 50 m
        listener.onLocationChanged(loc(30.0001, 120.0, 5f))  // 11 m after 20 s: too soon and too near
        listener.onLocationChanged(loc(30.009, 120.0, 5f))   // 1 km in 20 s: 180 km/h
        // Only the seeded point remains after the three rejected fixes.
        assertEquals(1, TaskStore.loadTrack(2).size)
        listener.onLocationChanged(loc(30.0004, 120.0, 5f))  // 44 m: kept
        assertEquals(listOf(30.0, 30.0004), TaskStore.loadTrack(2).map { it.lat })
    }

    @Test
    fun trackIsThinnedAbove2000Points() {
        val arr = JSONArray()
        // Writes 2000 minimal points straight to the file, bypassing appendTrack and leaving out
        // acc and speed.
        repeat(2000) { arr.put(JSONObject().put("ts", it).put("lat", 30.0).put("lng", 120.0)) }
        TaskStore.trackFile(3).writeText(arr.toString())
        TaskStore.appendTrack(3, TrackPoint(9_999L, 31.0, 121.0, 5f, 0f))
        val track = TaskStore.loadTrack(3)
        // Appending the 2001st point thins the stored track to 1001 points while keeping the
        // newest last.
        assertEquals(1001, track.size)
        assertEquals(9_999L, track.last().ts)
    }
}
