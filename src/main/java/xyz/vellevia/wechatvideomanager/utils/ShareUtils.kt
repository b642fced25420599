package xyz.vellevia.wechatvideomanager.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object ShareUtils {

    /**
     * Offers the file to other apps through the system chooser. The file goes out as a content URI
     * of the app's FileProvider, readable by the app that is chosen.
     */
    fun shareFile(context: Context, file: File, title: String) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "video/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, title))
    }
}
