/*
 * Boots the application under Robolectric, which runs App.onCreate, and checks that the manifest
 * class is App and that startup stamped schema_v as 1 in Prefs.
 */
package com.talvivik.xiangjimarkcampad

import com.talvivik.xiangjimarkcampad.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startOpensSettingsAndStampsSchema() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertEquals(1L, Prefs.getLong("schema_v", 0L))
    }
}
