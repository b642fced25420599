/*
 * Reads and writes typed values in one private preferences file, choosing the getter or putter
 * from the runtime type.
 */
package xyz.vellevia.wechatvideomanager.utils

import android.content.Context
import android.content.SharedPreferences
import xyz.vellevia.wechatvideomanager.App

/**
 * The app's own settings. The type of the default picks how a value is read, so get returns the
 * type it is given.
 */
object SharePreferenceUtils {

    private const val FILE_NAME = "wechat_video_manager"

    /**
     * Fetched again on each access through App.getInstance, so the App instance must exist before
     * any get or put.
     */
    private val preferences: SharedPreferences
        get() = App.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T): T {
        // For example, get(key, true) reads a Boolean. A default of any type not listed is cast to
        // String?, and a non-string one fails that cast.
        return when (default) {
            is Int -> preferences.getInt(key, default)
            is Boolean -> preferences.getBoolean(key, default)
            is Long -> preferences.getLong(key, default)
            is Float -> preferences.getFloat(key, default)
            else -> preferences.getString(key, default as String?)
        } as T
    }

    @JvmStatic
    fun put(key: String, value: Any) {
        val editor = preferences.edit()
        // A value of any type not listed is stored as its toString text, so it must be read back
        // with a String default.
        when (value) {
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after sees the new value.
        editor.apply()
    }
}
