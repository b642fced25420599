package xyz.vellevia.wechatvideomanager.utils

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DisplayUtils {

    /**
     * Bytes as a readable size, e.g. 1536 gives "1.50 KB".
     */
    @JvmStatic
    fun formatFileSize(size: Long): String {
        val kb = 1024.0
        return when {
            size < kb -> "$size B"
            size < kb * kb -> String.format(Locale.US, "%.2f KB", size / kb)
            size < kb * kb * kb -> String.format(Locale.US, "%.2f MB", size / (kb * kb))
            else -> String.format(Locale.US, "%.2f GB", size / (kb * kb * kb))
        }
    }

    /**
     * A modified time as "yyyy-MM-dd HH:mm". The list filters match typed text against this text.
     */
    @JvmStatic
    fun formatDate(millis: Long): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }
}
