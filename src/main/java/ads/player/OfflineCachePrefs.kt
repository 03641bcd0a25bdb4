/*
 * Reads, writes and removes single SharedPreferences values in private preference files named by
 * the caller, choosing the typed getter or putter from the numeric type code. getValue, setValue
 * and remove all open the file through getPrefs, so the same name and key reach the same stored
 * entry.
 */
package ads.player

import android.content.Context
import android.content.SharedPreferences

/**
 * Typed access to the SDK's preference files. The type code gives the value's type: 0 String,
 * 1 Int, 2 Float, 3 Long, 4 Boolean.
 */
class OfflineCachePrefs {
    companion object {
        @JvmStatic
        fun getPrefs(context: Context, name: String): SharedPreferences =
            context.getSharedPreferences(name, Context.MODE_PRIVATE)

        @JvmStatic
        fun getValue(context: Context, type: Int, name: String, key: String, defaultValue: Any?): Any? {
            val prefs = getPrefs(context, name)
            return when (type) {
                // For type codes 1 to 4 the default must be a non-null value of the matching type,
                // or the cast throws. Any other code, including 0, reads a String.
                1 -> prefs.getInt(key, defaultValue as Int)
                2 -> prefs.getFloat(key, defaultValue as Float)
                3 -> prefs.getLong(key, defaultValue as Long)
                4 -> prefs.getBoolean(key, defaultValue as Boolean)
                else -> prefs.getString(key, defaultValue as String?)
            }
        }

        @JvmStatic
        fun setValue(context: Context?, type: Int, name: String, key: String, value: Any?) {
            // A null context makes setValue return without writing anything.
            val editor = getPrefs(context ?: return, name).edit()
            when (type) {
                1 -> editor.putInt(key, value as Int)
                2 -> editor.putFloat(key, value as Float)
                3 -> editor.putLong(key, value as Long)
                4 -> editor.putBoolean(key, value as Boolean)
                else -> editor.putString(key, value as String?)
            }
            // apply writes to disk asynchronously, so the call returns before the file is saved.
            editor.apply()
        }

        @JvmStatic
        fun remove(context: Context, name: String, key: String) {
            getPrefs(context, name).edit().remove(key).apply()
        }
    }
}
