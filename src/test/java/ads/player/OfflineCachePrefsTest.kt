/*
 * Checks that OfflineCachePrefs picks the stored type by its code (0 string, 1 int, 2 float, 3
 * long, 4 boolean), reading the values back with plain SharedPreferences getters to prove each was
 * stored with its real type, and that getValue falls back to the default for a missing or removed
 * key.
 */
package ads.player

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import android.app.Application
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineCachePrefsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun typeCodeDecidesHowTheValueIsStoredAndRead() {
        OfflineCachePrefs.setValue(context, 0, "p", "s", "text")
        OfflineCachePrefs.setValue(context, 1, "p", "i", 3)
        OfflineCachePrefs.setValue(context, 2, "p", "f", 1.5f)
        OfflineCachePrefs.setValue(context, 3, "p", "l", 7L)
        OfflineCachePrefs.setValue(context, 4, "p", "b", true)

        val prefs = context.getSharedPreferences("p", Context.MODE_PRIVATE)
        assertEquals(listOf<Any>("text", 3, 1.5f, 7L, true),
            listOf(prefs.getString("s", null), prefs.getInt("i", 0), prefs.getFloat("f", 0f), prefs.getLong("l", 0), prefs.getBoolean("b", false)))
        assertEquals(7L, OfflineCachePrefs.getValue(context, 3, "p", "l", -1L))
        assertEquals(-1L, OfflineCachePrefs.getValue(context, 3, "p", "missing", -1L))

        OfflineCachePrefs.remove(context, "p", "s")
        // After remove, the string read takes the default given, here the empty string.
        assertEquals("", OfflineCachePrefs.getValue(context, 0, "p", "s", ""))
    }
}
