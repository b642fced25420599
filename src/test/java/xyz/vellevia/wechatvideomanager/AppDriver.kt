package xyz.vellevia.wechatvideomanager

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import xyz.vellevia.wechat_video_manager.R
import xyz.vellevia.wechatvideomanager.activities.MainActivity
import xyz.vellevia.wechatvideomanager.activities.MainActivityOld

/**
 * Starts the app under Robolectric on a storage folder laid out as WeChat's, and reads its screen.
 * Shared by the README's start (AppStart) and the tests.
 */
object AppDriver {

    const val USER_DIR = "0123456789abcdef0123456789abcdef"

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** `<storage>/Tencent/MicroMsg/<user>/video` */
    fun tencentVideoDir(storage: File, user: String = USER_DIR) = File(storage, "Tencent/MicroMsg/$user/video")

    /** `<storage>/Android/data/com.tencent.mm/MicroMsg/<user>/video` */
    fun androidDataVideoDir(storage: File, user: String = USER_DIR) =
        File(storage, "Android/data/com.tencent.mm/MicroMsg/$user/video")

    /** A video file of the given size and modified time, its folders made. */
    fun video(dir: File, name: String, size: Int, modified: Long): File {
        dir.mkdirs()
        val file = File(dir, name)
        file.writeBytes(ByteArray(size))
        file.setLastModified(modified)
        return file
    }

    /** The folder becomes the phone's shared storage. */
    fun useStorage(storage: File, grantPermission: Boolean = true) {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        // FileProvider keeps the roots it read (storage of an earlier test) for the whole run
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        if (grantPermission) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /** Launches MainActivity as the launcher would and waits until the list has loaded. */
    fun startMain(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { listShown(controller.get()) || tipText(controller.get()) != app.getString(R.string.loading) }
        return controller
    }

    /**
     * Starts MainActivityOld by an explicit intent; waits for its load from onCreate, then for the
     * one from onResume (each gives the list a new adapter).
     */
    fun startOld(): ActivityController<MainActivityOld> {
        val controller = Robolectric.buildActivity(MainActivityOld::class.java).create()
        waitUntil { controller.get().findViewById<View>(R.id.layout_loading).visibility == View.GONE }
        val loaded = oldList(controller.get()).adapter
        controller.start().postCreate(null).resume().visible()
        waitUntil { oldList(controller.get()).adapter !== loaded }
        return controller
    }

    fun oldList(activity: Activity): RecyclerView = activity.findViewById(R.id.recyclerview_video_list)

    /** Runs the main looper (and the threads that post to it) until the condition holds. */
    fun waitUntil(timeoutMillis: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
        }
    }

    fun list(activity: MainActivity): RecyclerView = activity.findViewById(R.id.recyclerview)

    fun listShown(activity: MainActivity) =
        list(activity).visibility == View.VISIBLE && (list(activity).adapter?.itemCount ?: 0) > 0

    fun tipText(activity: MainActivity): String =
        activity.findViewById<TextView>(R.id.tv_tips).text.toString()

    /** The row at an adapter position, scrolled into view. */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Each row's name, size and date as the screen shows them. */
    fun rows(list: RecyclerView): List<String> = (0 until list.adapter!!.itemCount).map {
        val row = row(list, it)
        listOf(R.id.tv_name, R.id.tv_file_size, R.id.tv_file_modified_date)
            .joinToString("  ") { id -> row.findViewById<TextView>(id).text }
    }

    fun dateText(file: File): String = xyz.vellevia.wechatvideomanager.utils.DisplayUtils.formatDate(file.lastModified())

    /** The text of the snackbar showing in the activity, or null. */
    fun snackbarText(activity: android.app.Activity): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }

    /** Draws the activity's window into a PNG (needs Robolectric's NATIVE graphics). */
    fun screenshot(view: View, out: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        out.parentFile?.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
