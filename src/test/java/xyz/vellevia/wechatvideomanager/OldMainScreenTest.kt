/*
 * Drives MainActivityOld through Robolectric on the three videos written into one Tencent video
 * folder before each test. start points storage at the temporary folder and keeps the launched
 * activity in a, which every helper reads. The helpers find views, rows and the chosen count, and
 * touch sends a single touch event at a row's position. The first group of tests follows each job
 * through the real screen; the second checks the selection, search, delete and back rules those
 * jobs depend on.
 */
package xyz.vellevia.wechatvideomanager

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import xyz.vellevia.wechat_video_manager.R
import xyz.vellevia.wechatvideomanager.AppDriver.oldList
import xyz.vellevia.wechatvideomanager.AppDriver.row
import xyz.vellevia.wechatvideomanager.AppDriver.waitUntil
import xyz.vellevia.wechatvideomanager.activities.MainActivityOld
import xyz.vellevia.wechatvideomanager.activities.VideoPlayerActivity
import xyz.vellevia.wechatvideomanager.utils.SharePreferenceUtils

/** MainActivityOld's jobs, each through the real screen, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class OldMainScreenTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Recomputed from the rule's root on each use; it is valid only while a test runs.
     */
    private val dir get() = AppDriver.tencentVideoDir(folder.root)
    /**
     * Set by start, or directly in the permission test. A second call to start replaces it with a
     * new activity.
     */
    private lateinit var a: MainActivityOld

    // shown newest first: b, c, a
    @Before
    fun videos() {
        // Sizes differ from MainScreenTest's: b is 3000 bytes and c 2000, so size ascending here
        // gives a, c, b.
        AppDriver.video(dir, "a.mp4", 1000, 1579089600000) // 2020-01-15
        AppDriver.video(dir, "b.mp4", 3000, 1624190400000) // 2021-06-20
        AppDriver.video(dir, "c.mp4", 2000, 1597060800000) // 2020-08-10
    }

    private fun start() {
        AppDriver.useStorage(folder.root)
        a = AppDriver.startOld().get()
    }

    private fun names() = AppDriver.rows(oldList(a)).map { it.substringBefore("  ") }
    private fun view(id: Int) = a.findViewById<View>(id)
    private fun click(id: Int) = view(id).performClick()
    private fun inRow(position: Int, id: Int) = row(oldList(a), position).findViewById<View>(id)
    /**
     * The label of the chosen count, read as a string such as "2".
     */
    private fun chosen() = a.findViewById<TextView>(R.id.tv_already_choose_size).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogText(id: Int) = dialog().findViewById<TextView>(id)!!.text.toString()
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Aims 5 px in from the row's left edge at half its height. x and y are the row's position
     * inside the list, including any translation, so the point lands on the row as laid out.
     */
    private fun touch(action: Int, position: Int) {
        val r = row(oldList(a), position)
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both the current uptime, so the events carry no gap between
        // them.
        oldList(a).dispatchTouchEvent(MotionEvent.obtain(now, now, action, r.x + 5, r.y + r.height / 2f, 0))
    }

    @Test
    fun loadShowsTheVideosNewestFirst() {
        start()
        assertEquals(View.VISIBLE, view(R.id.layout_data).visibility)
        // After the load the loading layout is hidden and the data layout shown.
        assertEquals(View.GONE, view(R.id.layout_loading).visibility)
        assertEquals(listOf("b.mp4", "c.mp4", "a.mp4"), names())
    }

    @Test
    fun loadWithoutVideosShowsTheEmptyLayout() {
        // Empties the folder that videos() filled, so the load finds nothing.
        dir.listFiles()!!.forEach { it.delete() }
        start()
        assertEquals(View.VISIBLE, view(R.id.layout_empty).visibility)
        assertEquals(View.GONE, view(R.id.layout_data).visibility)
    }

    @Test
    fun refusedPermissionToastsAndShowsTheEmptyLayout() {
        AppDriver.useStorage(folder.root, grantPermission = false)
        val controller = Robolectric.buildActivity(MainActivityOld::class.java).setup()
        a = controller.get()
        val asked = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitUntil { view(R.id.layout_empty).visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.permission_not_granted), ShadowToast.getTextOfLatestToast())
        // closing the system's permission dialog resumes the screen, which then asks no more
        controller.pause().resume()
        // Runs only the tasks already due, without moving the clock.
        idle(0)
        assertSame(asked, shadowOf(a).lastRequestedPermission)
    }

    @Test
    fun sortDialogStoresTheOrderAndReloads() {
        start()
        click(R.id.iv_sort)
        assertEquals(View.VISIBLE, dialog().findViewById<View>(R.id.iv_time_desc_selected)!!.visibility)
        // A reload sets a new adapter, so a change of adapter identity marks the point where the
        // reload has finished.
        val before = oldList(a).adapter
        dialog().findViewById<View>(R.id.tv_file_size_asc)!!.performClick()
        waitUntil { oldList(a).adapter !== before }
        // Size ascending: a (1000), c (2000), b (3000).
        assertEquals(listOf("a.mp4", "c.mp4", "b.mp4"), names())
        assertFalse(dialog().isShowing)
    }

    @Test
    fun searchKeepsTheRowsWhoseDateHasTheText() {
        start()
        // Matches b's date text only.
        a.findViewById<TextView>(R.id.et_search).text = "2021-06"
        waitUntil { oldList(a).adapter!!.itemCount == 1 }
        assertEquals(listOf("b.mp4"), names())
        a.findViewById<TextView>(R.id.et_search).text = ""
        waitUntil { oldList(a).adapter!!.itemCount == 3 }
    }

    @Test
    fun showModeToggleGivesTheGridAndIsKept() {
        start()
        click(R.id.iv_show_mode)
        // View type 1 is the grid cell.
        assertEquals(1, oldList(a).adapter!!.getItemViewType(0))
        // A new activity reads the stored mode at start, so the grid survives a restart.
        start()
        assertEquals(3, (oldList(a).layoutManager as GridLayoutManager).spanCount)
        assertEquals(1, oldList(a).adapter!!.getItemViewType(0))
        click(R.id.iv_show_mode)
        assertEquals(1, (oldList(a).layoutManager as GridLayoutManager).spanCount)
        // Toggling back to the list stores mode 0.
        assertEquals(0, SharePreferenceUtils.get<Int>("key_show_list_mode", 1))
    }

    @Test
    fun editButtonShowsCheckboxesAndTapsToggleRows() {
        start()
        click(R.id.iv_edit)
        assertEquals(View.VISIBLE, inRow(0, R.id.cb_choosed).visibility)
        inRow(0, R.id.layout_content).performClick()
        // Tapping the row body and tapping the checkbox both toggle the same choice.
        inRow(1, R.id.cb_choosed).performClick()
        assertEquals("2", chosen())
        // A second tap on row 0 unchooses it, leaving only row 1.
        inRow(0, R.id.layout_content).performClick()
        assertEquals("1", chosen())
        assertTrue((inRow(1, R.id.cb_choosed) as CheckBox).isChecked)
        // Waits for the menu slides before checking the edit menus.
        idle(700)
        assertEquals(View.VISIBLE, view(R.id.layout_menu_edit_mode).visibility)
        assertEquals(View.VISIBLE, view(R.id.layout_edit_mode_choose).visibility)
    }

    @Test
    fun longPressEntersEditModeWithTheRowChosen() {
        start()
        inRow(1, R.id.layout_content).performLongClick()
        // A long press both enters edit mode and chooses the pressed row.
        assertEquals("1", chosen())
        assertTrue((inRow(1, R.id.cb_choosed) as CheckBox).isChecked)
        assertEquals(View.VISIBLE, inRow(0, R.id.cb_choosed).visibility)
    }

    @Test
    fun dragAfterLongPressChoosesTheRange() {
        start()
        inRow(0, R.id.layout_content).performLongClick()
        // Dragging from row 0 over rows 1 and 2 chooses all three.
        touch(MotionEvent.ACTION_MOVE, 1)
        touch(MotionEvent.ACTION_MOVE, 2)
        touch(MotionEvent.ACTION_UP, 2)
        assertEquals("3", chosen())
    }

    @Test
    fun chooseAllThenItsUndo() {
        start()
        click(R.id.iv_edit)
        click(R.id.cb_choose_all)
        assertEquals("3", chosen())
        assertEquals(a.getString(R.string.cancel_choose_all), a.findViewById<CheckBox>(R.id.cb_choose_all).text)
        click(R.id.cb_choose_all)
        assertFalse((inRow(0, R.id.cb_choosed) as CheckBox).isChecked)
        // A second tap on the edit button leaves edit mode and clears the count.
        click(R.id.iv_edit)
        assertEquals("0", chosen())
    }

    @Test
    fun detailsOfOneChosenRowThenOfMany() {
        start()
        click(R.id.iv_edit)
        inRow(0, R.id.layout_content).performClick()
        click(R.id.iv_details)
        assertEquals("b.mp4", dialogText(R.id.tv_title))
        inRow(1, R.id.layout_content).performClick()
        click(R.id.iv_details)
        assertEquals("2", dialogText(R.id.tv_file_count))
        // b and c: (3000 + 2000) / 1024 = 4.883, shown as 4.88 KB.
        assertEquals("4.88 KB", dialogText(R.id.tv_total_size))
    }

    @Test
    fun swipeInfoAndListThumbnailShowTheirRowsDetails() {
        start()
        inRow(2, R.id.layout_info).performClick()
        assertEquals("a.mp4", dialogText(R.id.tv_title))
        // Outside edit mode the list thumbnail also opens the details of its row, c here.
        inRow(1, R.id.layout_thumb).performClick()
        assertEquals(File(dir, "c.mp4").path, dialogText(R.id.tv_path))
    }

    @Test
    fun deleteChosenRowsAfterTipsThatCanBeTurnedOff() {
        File(dir, "b.jpg").writeText("preview")
        start()
        // Chooses b by the long press and a by the tap, leaving c.
        inRow(0, R.id.layout_content).performLongClick()
        inRow(2, R.id.layout_content).performClick()
        click(R.id.iv_delete)
        dialog().findViewById<CheckBox>(R.id.cb_no_more_delete_tips)!!.isChecked = true
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only c.mp4 remains, so b's preview b.jpg is removed along with b.
        waitUntil { dir.list()!!.toList() == listOf("c.mp4") }
        // Ticking the box stores key_need_show_delete_tips as false.
        assertFalse(SharePreferenceUtils.get("key_need_show_delete_tips", true))
        assertEquals(listOf("c.mp4"), names())
        // The count resets after the delete.
        assertEquals("0", chosen())
    }

    @Test
    fun swipeDeleteSlidesItsRowOut() {
        start()
        inRow(1, R.id.layout_del).performClick()
        ShadowChoreographer.setPaused(true) // frames (and the slide) now follow the clock
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Each poll advances the clock by 1 ms so the delete can finish while frames stay paused.
        waitUntil { idle(1); oldList(a).adapter!!.itemCount == 2 }
        repeat(8) { idle(16) } // frame by frame
        // After about 128 ms, at least one row has slid more than 10 px to the left.
        assertTrue((0 until oldList(a).childCount).any { oldList(a).getChildAt(it).translationX < -10 })
        idle(400)
        // Once the slide ends, only the two remaining rows are left as children.
        assertEquals(2, oldList(a).childCount)
        assertEquals(listOf("b.mp4", "a.mp4"), names())
        assertFalse(File(dir, "c.mp4").exists())
    }

    @Test
    fun backLeavesEditModeThenTwoBacksExit() {
        start()
        click(R.id.iv_edit)
        a.onBackPressed()
        // The first back press leaves edit mode and hides the checkboxes.
        assertEquals(View.GONE, inRow(0, R.id.cb_choosed).visibility)
        a.onBackPressed()
        assertFalse(a.isFinishing)
        // Nothing advances the clock between the two presses, so they fall within the exit window.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun rowTapOpensThePlayerOnIt() {
        start()
        inRow(1, R.id.layout_content).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        // The path goes under the key the player itself defines.
        assertEquals(File(dir, "c.mp4").path, started.getStringExtra(VideoPlayerActivity.getDataPathKey()))
    }

    // The rules the jobs rest on, where the job tests do not reach them.

    @Test
    fun unchoosingTheLastRowLeavesEditMode() {
        start()
        inRow(0, R.id.layout_content).performLongClick()
        // Unchoosing the only chosen row leaves edit mode, so the checkboxes of other rows hide.
        inRow(0, R.id.layout_content).performClick()
        assertEquals(View.GONE, inRow(1, R.id.cb_choosed).visibility)
    }

    @Test
    fun draggingBackUnchoosesTheRowsLeft() {
        start()
        inRow(0, R.id.layout_content).performLongClick()
        touch(MotionEvent.ACTION_MOVE, 1)
        touch(MotionEvent.ACTION_MOVE, 2)
        touch(MotionEvent.ACTION_MOVE, 1)
        // Moving back from row 2 to row 1 unchooses row 2, leaving rows 0 and 1.
        touch(MotionEvent.ACTION_UP, 1)
        assertEquals("2", chosen())
        assertFalse((inRow(2, R.id.cb_choosed) as CheckBox).isChecked)
    }

    @Test
    fun afterASwipeDeleteInASearchTheRowBelowPlaysAndTheFileStaysGone() {
        start()
        a.findViewById<TextView>(R.id.et_search).text = "2020"
        // The search keeps c and a, with c at row 0.
        waitUntil { oldList(a).adapter!!.itemCount == 2 }
        inRow(0, R.id.layout_del).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { oldList(a).adapter!!.itemCount == 1 }
        // After c is removed, row 0 is a, and the tap must play a rather than the deleted file.
        inRow(0, R.id.layout_content).performClick()
        assertEquals(File(dir, "a.mp4").path, shadowOf(a).nextStartedActivity.getStringExtra(VideoPlayerActivity.getDataPathKey()))
        a.findViewById<TextView>(R.id.et_search).text = ""
        waitUntil { oldList(a).adapter!!.itemCount != 1 }
        // Clearing the search shows b and a; c does not return from the list shown before the
        // search.
        assertEquals(listOf("b.mp4", "a.mp4"), names())
    }

    @Test
    fun deleteWithNothingChosenOnlyTellsSo() {
        start()
        click(R.id.iv_edit)
        click(R.id.iv_delete)
        // Long enough for a snackbar left from an earlier test to slide out before this one shows
        idle(1000)
        val bar = a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(a.getString(R.string.you_didnt_choose_any_video), bar.text.toString())
        // A null latest dialog means no confirmation was shown.
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun withTipsTurnedOffTheOnlyVideoAndItsPreviewGoAtOnce() {
        File(dir, "a.mp4").delete()
        File(dir, "c.mp4").delete()
        File(dir, "b.jpg").writeText("preview")
        // Stored before start, so the screen reads it when it loads.
        SharePreferenceUtils.put("key_need_show_delete_tips", false)
        start()
        inRow(0, R.id.layout_del).performClick()
        // Both b.mp4 and its preview go without a confirmation.
        waitUntil { dir.list()!!.isEmpty() }
        waitUntil { oldList(a).adapter!!.itemCount == 0 }
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun backsMoreThanTwoSecondsApartDoNotExit() {
        start()
        a.onBackPressed()
        // More than two seconds apart, so the second press counts as a first one.
        idle(2100)
        a.onBackPressed()
        assertFalse(a.isFinishing)
    }
}
