/*
 * Thin wrappers over android.util.Log, one per level, passing tag and message through unchanged.
 */
package xyz.vellevia.wechatvideomanager.utils

import android.util.Log

object LogUtils {

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
