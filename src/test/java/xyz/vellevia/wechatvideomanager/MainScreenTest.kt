/*
 * Drives MainActivity through Robolectric, with a fresh temporary folder standing in as shared
 * storage for each test. threeVideos writes files into both video roots, start points the app at
 * the folder and launches the screen, and small helpers read row names, advance the main looper's
 * clock and find dialogs. Each test then acts as a user would (taps, long presses, drags, back
 * presses) and checks the visible result, the stored preferences or the files on disk. Delays in
 * the screen, such as 300 ms menu slides and the two-second back window, are crossed by advancing
 * the looper clock rather than by sleeping.
 */
package xyz.vellevia.wechatvideomanager

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import xyz.vellevia.wechat_video_manager.R
import xyz.vellevia.wechatvideomanager.AppDriver.androidDataVideoDir
import xyz.vellevia.wechatvideomanager.AppDriver.list
import xyz.vellevia.wechatvideomanager.AppDriver.tencentVideoDir
import xyz.vellevia.wechatvideomanager.AppDriver.video
import xyz.vellevia.wechatvideomanager.AppDriver.waitUntil
import xyz.vellevia.wechatvideomanager.activities.MainActivity
import xyz.vellevia.wechatvideomanager.activities.PlayerActivity
import xyz.vellevia.wechatvideomanager.fragments.VideoListFragment
import xyz.vellevia.wechatvideomanager.utils.SharePreferenceUtils

/**
 * The jobs of the video list screen, each run from the app's start.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A getter rather than a field, because the rule creates the folder only when each test
     * starts.
     */
    private val storage: File get() = folder.root

    /** Three videos, newest first: b (2000 bytes, 2011), c (3000 bytes, 2008), a (1000 bytes, 2001). */
    private fun threeVideos(): List<File> = listOf(
        video(tencentVideoDir(storage), "b.mp4", 2000, 1_300_000_000_000),
        video(androidDataVideoDir(storage), "c.mp4", 3000, 1_200_000_000_000),
        video(tencentVideoDir(storage), "a.mp4", 1000, 1_000_000_000_000))

    /**
     * useStorage runs before startMain, so the first load already reads this folder.
     */
    private fun start(): MainActivity {
        AppDriver.useStorage(storage)
        return AppDriver.startMain().get()
    }

    /**
     * Row texts hold the file name before a double space; a row without one is kept whole.
     */
    private fun names(activity: MainActivity) = AppDriver.rows(list(activity)).map { it.substringBefore("  ") }

    /**
     * Advances the paused main looper's clock and runs every task that falls due, so delayed posts
     * and animations complete.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idleFor(700) // the menus slide for 2 x 300 ms
    }

    /**
     * Reads each adapter position's checkbox afresh. The adapter must be set, or the !! throws.
     */
    private fun checkBoxes(activity: MainActivity) =
        (0 until list(activity).adapter!!.itemCount).map { AppDriver.row(list(activity), it).findViewById<CheckBox>(R.id.cb_choosed) }

    /**
     * Throws if no dialog has been shown or the latest one is not an androidx AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun startListsTheVideosOfBothRootsNewestFirst() {
        threeVideos()
        // c sits in the other root yet falls between b and a, so both roots are merged into one
        // list ordered by modified time.
        assertEquals(listOf("b.mp4", "c.mp4", "a.mp4"), names(start()))
    }

    @Test
    fun noVideosShowsTheTip() {
        val activity = start()
        // An empty storage folder gives the no_videos tip rather than an empty list.
        assertEquals(activity.getString(R.string.no_videos), AppDriver.tipText(activity))
    }

    @Test
    fun refusedPermissionShowsTheTipWhoseTapOpensTheAppSettings() {
        threeVideos()
        // Called after threeVideos, so files exist and only the refused permission keeps them from
        // showing.
        AppDriver.useStorage(storage, grantPermission = false)
        val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", AppDriver.app.packageName, null))
        // Registers an activity for the settings intent, so the shadow package manager can resolve
        // it when the tip is tapped.
        shadowOf(AppDriver.app.packageManager).addResolveInfoForIntent(settings, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Details" }
        })
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Runs the posted work, so the screen has made its permission request before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_EXTERNAL_STORAGE in request.requestedPermissions)

        // Answers the same request code with a denial for every permission asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitUntil { AppDriver.tipText(activity) == activity.getString(R.string.no_permission_here) }
        assertEquals(activity.getString(R.string.permission_not_granted), ShadowToast.getTextOfLatestToast())
        // closing the system's permission dialog resumes the screen, which then asks no more
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // The same request object shows that no new request was made after the resume.
        assertSame(request, shadowOf(activity).lastRequestedPermission)

        shadowOf(activity).clearNextStartedActivities() // the permission request
        activity.findViewById<TextView>(R.id.tv_tips).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // Uri.fromParts("package", name, null) prints as "package:" plus the package name, which
        // is what the app must send.
        assertEquals("package:" + activity.packageName, started.dataString)
    }

    @Test
    fun loadFailureShowsTheErrorTipWhoseTapRetries() {
        // A stored order that is no number makes the load fail.
        threeVideos()
        // A String stored under a key the load reads as an Int.
        SharePreferenceUtils.put("key_file_list_order", "newest")
        val activity = start()
        assertEquals(activity.getString(R.string.error_here), AppDriver.tipText(activity))

        // Restores a valid order before the tap, so the retry that the tip starts can succeed.
        SharePreferenceUtils.put("key_file_list_order", 1)
        activity.findViewById<TextView>(R.id.tv_tips).performClick()
        waitUntil { AppDriver.listShown(activity) }
        assertEquals(3, list(activity).adapter!!.itemCount)
    }

    @Test
    fun sortDialogMarksTheStoredOrderAndReloadsInTheChosenOne() {
        threeVideos()
        val activity = start()
        activity.findViewById<View>(R.id.iv_sort).performClick()
        val dialog = latestDialog()
        // Nothing has been stored yet, so time descending is the default marked in the dialog.
        assertEquals(View.VISIBLE, dialog.findViewById<ImageView>(R.id.iv_time_desc_selected)!!.visibility)
        assertEquals(View.GONE, dialog.findViewById<ImageView>(R.id.iv_time_asc_selected)!!.visibility)

        dialog.findViewById<View>(R.id.tv_file_size_asc)!!.performClick()
        // Size ascending gives a (1000 bytes), b (2000), c (3000).
        waitUntil { names(activity) == listOf("a.mp4", "b.mp4", "c.mp4") }
        assertFalse(dialog.isShowing)
        // 2 is the same code MainRulesTest shows sorting by size ascending; the default passed to
        // get is 1, so only a real write can return 2.
        assertEquals(2, SharePreferenceUtils.get<Int>("key_file_list_order", 1))
    }

    @Test
    fun filterKeepsTheRowsWhoseDateContainsTheText() {
        val files = threeVideos()
        val activity = start()
        val filter = activity.findViewById<EditText>(R.id.et_filter)
        // files[1] is c, and only c's date text contains this string.
        filter.setText(AppDriver.dateText(files[1]))
        waitUntil { names(activity) == listOf("c.mp4") }

        filter.setText("")
        // An empty filter brings back all three rows.
        waitUntil { names(activity).size == 3 }
    }

    @Test
    fun modeButtonSwitchesListAndGridAndStoresTheMode() {
        threeVideos()
        val activity = start()
        activity.findViewById<View>(R.id.iv_show_mode).performClick()
        idleFor(100)
        // Both modes use a GridLayoutManager; only the span count changes, 3 for the grid and 1
        // for the list.
        assertEquals(3, (list(activity).layoutManager as GridLayoutManager).spanCount)
        assertEquals(R.drawable.ic_grid, shadowOf(activity.findViewById<ImageView>(R.id.iv_show_mode).drawable).createdFromResId)
        assertEquals(1, SharePreferenceUtils.get<Int>("key_show_list_mode", 0))
        // Grid cells hide the texts that list rows show.
        assertEquals(View.GONE, AppDriver.row(list(activity), 0).findViewById<View>(R.id.layout_text_content).visibility)

        activity.findViewById<View>(R.id.iv_show_mode).performClick()
        idleFor(100)
        assertEquals(1, (list(activity).layoutManager as GridLayoutManager).spanCount)
        assertEquals(0, SharePreferenceUtils.get<Int>("key_show_list_mode", 1))
    }

    @Test
    fun selectByEditButtonTapsChooseAllAndBack() {
        threeVideos()
        val activity = start()
        click(activity, R.id.iv_edit)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_menu_normal_mode).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_menu_edit_mode).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_edit_mode_choose).visibility)
        assertTrue(checkBoxes(activity).all { it.visibility == View.VISIBLE && !it.isChecked })

        // A tap in edit mode toggles the row's checkbox instead of opening the player; a second
        // tap unchecks it and the count returns to 0.
        AppDriver.row(list(activity), 1).findViewById<View>(R.id.layout_content).performClick()
        assertEquals(listOf(false, true, false), checkBoxes(activity).map { it.isChecked })
        assertEquals("1", activity.findViewById<TextView>(R.id.tv_already_choose_size).text)
        AppDriver.row(list(activity), 1).findViewById<View>(R.id.layout_content).performClick()
        assertEquals("0", activity.findViewById<TextView>(R.id.tv_already_choose_size).text)

        val chooseAll = activity.findViewById<CheckBox>(R.id.cb_choose_all)
        chooseAll.performClick()
        assertTrue(checkBoxes(activity).all { it.isChecked })
        // The choose-all box relabels itself as the undo once every row is chosen.
        assertEquals(activity.getString(R.string.cancel_choose_all), chooseAll.text)
        assertEquals("3", activity.findViewById<TextView>(R.id.tv_already_choose_size).text)

        // In edit mode back only leaves edit mode, clearing and hiding every checkbox, and does
        // not start the exit prompt or finish.
        activity.onBackPressed()
        idleFor(700)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_menu_normal_mode).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_edit_mode_choose).visibility)
        assertTrue(checkBoxes(activity).all { it.visibility == View.GONE && !it.isChecked })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun longPressEntersEditModeAndDraggingSelectsTheRowsPassedOver() {
        threeVideos()
        val activity = start()
        val rv = list(activity)
        // Lays out the list again so each row has real top and bottom coordinates for the touch
        // points.
        rv.layout(0, 0, rv.width, rv.height)
        AppDriver.row(rv, 0).findViewById<View>(R.id.layout_content).performLongClick()
        idleFor(700)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_menu_edit_mode).visibility)

        val x = rv.width / 2f
        fun centre(position: Int) = AppDriver.row(rv, position).let { (it.top + it.bottom) / 2f }
        // The drag starts just below row 0's centre, reaches row 2, returns to row 1 and lifts
        // there. Rows 0 and 1 end up chosen and row 2, passed over and left, ends up unchosen.
        // Event times rise by 10 ms per event.
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, centre(0) + 1, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, centre(2), 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x, centre(1), 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x, centre(1), 0))
        assertEquals(listOf(true, true, false), checkBoxes(activity).map { it.isChecked })
        assertEquals("2", activity.findViewById<TextView>(R.id.tv_already_choose_size).text)
    }

    @Test
    fun detailsShowOneFileSeveralFilesOrTheSnackbar() {
        val files = threeVideos()
        val activity = start()
        click(activity, R.id.iv_edit)
        click(activity, R.id.iv_details)
        // With nothing chosen, details only shows a snackbar.
        assertEquals(activity.getString(R.string.you_didnt_choose_any_video), AppDriver.snackbarText(activity))

        AppDriver.row(list(activity), 0).findViewById<View>(R.id.layout_content).performClick()
        click(activity, R.id.iv_details)
        val one = latestDialog()
        assertEquals("b.mp4", one.findViewById<TextView>(R.id.tv_title)!!.text)
        assertEquals(files[0].path, one.findViewById<TextView>(R.id.tv_path)!!.text)
        // b is 2000 bytes: 2000 / 1024 = 1.953, shown as 1.95 KB.
        assertEquals("1.95 KB", one.findViewById<TextView>(R.id.tv_size)!!.text)

        // Row 1 is added to row 0, so the several-files dialog opens instead.
        AppDriver.row(list(activity), 1).findViewById<View>(R.id.layout_content).performClick()
        click(activity, R.id.iv_details)
        val several = latestDialog()
        assertEquals("2", several.findViewById<TextView>(R.id.tv_file_count)!!.text)
        // b and c together: (2000 + 3000) / 1024 = 4.883, shown as 4.88 KB.
        assertEquals("4.88 KB", several.findViewById<TextView>(R.id.tv_total_size)!!.text)
    }

    @Test
    fun swipedOutInfoShowsThatFilesDetails() {
        threeVideos()
        val activity = start()
        // The swiped-out info button works outside edit mode and shows row 2, which is a.
        AppDriver.row(list(activity), 2).findViewById<View>(R.id.layout_info).performClick()
        idleFor(100)
        assertEquals("a.mp4", latestDialog().findViewById<TextView>(R.id.tv_title)!!.text)
    }

    @Test
    fun deleteAsksThenDeletesTheSelectedFilesAndTheirPreviews() {
        val files = threeVideos()
        // A .jpg beside each video, at the same path, acts as its preview and must be deleted with
        // it.
        val previews = files.map { File(it.path.removeSuffix(".mp4") + ".jpg").apply { writeText("") } }
        val activity = start()
        click(activity, R.id.iv_edit)
        click(activity, R.id.iv_delete)
        assertEquals(activity.getString(R.string.you_didnt_choose_any_video), AppDriver.snackbarText(activity))

        AppDriver.row(list(activity), 0).findViewById<View>(R.id.layout_content).performClick()
        AppDriver.row(list(activity), 1).findViewById<View>(R.id.layout_content).performClick()
        click(activity, R.id.iv_delete)
        val tips = latestDialog()
        // Ticking this before confirming stores the choice to skip the tips from then on.
        tips.findViewById<CheckBox>(R.id.cb_no_more_delete_tips)!!.isChecked = true
        tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { names(activity) == listOf("a.mp4") }
        // b and c go, along with their previews; a and its preview stay.
        assertEquals(listOf(false, false, true), files.map { it.exists() })
        assertEquals(listOf(false, false, true), previews.map { it.exists() })
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing })

        // "Don't show again": the next delete runs at once.
        AppDriver.row(list(activity), 0).findViewById<View>(R.id.layout_content).performClick()
        click(activity, R.id.iv_delete)
        // Without the dialog the delete runs at once. The list may end as the no_videos tip or as
        // an empty list, so either is accepted.
        waitUntil { AppDriver.tipText(activity) == activity.getString(R.string.no_videos) || names(activity).isEmpty() }
        assertFalse(files[2].exists())
    }

    @Test
    fun swipedOutDeleteDeletesThatFile() {
        val files = threeVideos()
        val activity = start()
        // Row 1 is c. Its swiped-out delete asks through the same confirmation dialog.
        AppDriver.row(list(activity), 1).findViewById<View>(R.id.layout_del).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { names(activity) == listOf("b.mp4", "a.mp4") }
        assertFalse(files[1].exists())
    }

    @Test
    fun aRecreatedScreenKeepsOneList() {
        threeVideos()
        AppDriver.useStorage(storage)
        // Recreation destroys the activity and builds a new one from its saved state.
        val controller = AppDriver.startMain().recreate()
        waitUntil { AppDriver.listShown(controller.get()) }
        // Counting the fragments checks that restored state does not leave a second list fragment
        // beside a newly added one.
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it is VideoListFragment })
    }

    @Test
    fun aListViewMadeAgainShowsOneDetailsDialog() {
        threeVideos()
        val activity = start()
        val manager = activity.supportFragmentManager
        val fragment = manager.findFragmentById(R.id.layout_fragment)!!
        // Detaching and attaching again destroys and rebuilds the fragment's view while keeping
        // the fragment.
        manager.beginTransaction().detach(fragment).commitNow()
        manager.beginTransaction().attach(fragment).commitNow()
        waitUntil { AppDriver.listShown(activity) }
        AppDriver.row(list(activity), 2).findViewById<View>(R.id.layout_info).performClick()
        idleFor(100)
        // getShownDialogs counts every dialog shown in the test, so 1 shows that only one info
        // listener fired after the view was rebuilt.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val activity = start()
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.click_one_mor_time_for_exit), AppDriver.snackbarText(activity))
        // Past the two-second window, the next back press counts as a first press again.
        idleFor(2100)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        idleFor(1000)
        // 1000 ms after the previous press, within two seconds, so this press exits.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rowTapOpensThePlayerOnThatFile() {
        val files = threeVideos()
        val activity = start()
        AppDriver.row(list(activity), 1).findViewById<View>(R.id.layout_content).performClick()
        val started = shadowOf(activity).nextStartedActivity
        // Outside edit mode a row tap starts PlayerActivity, passing the file's path under
        // key_data_path.
        assertEquals(ComponentName(activity, PlayerActivity::class.java), started.component)
        assertEquals(files[1].path, started.getStringExtra("key_data_path"))
    }
}
