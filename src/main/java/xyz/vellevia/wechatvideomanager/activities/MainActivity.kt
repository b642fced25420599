/*
 * Main screen that hosts the video list fragment under a toolbar and turns toolbar taps into
 * writes on MainViewModel's LiveData and on stored preferences. Observers registered in
 * observeViewModel react to those values by swapping the show-mode icon, sliding between the
 * normal and edit menus, expanding the selection bar, updating the chosen count and showing a
 * progress dialog while files are deleted. Menu switches are chained: each hide animation starts
 * the matching show animation when it ends. Sorting goes through a dialog whose options write the
 * stored order and ask the view model to reload. Back presses first leave edit mode, then need a
 * second press within two seconds to exit.
 */
package xyz.vellevia.wechatvideomanager.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import com.umeng.analytics.MobclickAgent
import java.io.File
import xyz.vellevia.wechat_video_manager.R
import xyz.vellevia.wechatvideomanager.utils.DisplayUtils
import xyz.vellevia.wechatvideomanager.utils.SharePreferenceUtils
import xyz.vellevia.wechatvideomanager.base.BaseActivity
import xyz.vellevia.wechatvideomanager.fragments.VideoListFragment
import xyz.vellevia.wechatvideomanager.viewmodels.MainViewModel

class MainActivity : BaseActivity() {
    /**
     * Set by the first back press outside edit mode, and cleared again by exitResetTask after
     * exitDelayMillis.
     */
    private var exitPending = false
    private val viewModel by viewModels<MainViewModel>()
    /**
     * Built lazily by createProgressDialog and reused, so the show and the later dismiss act on
     * the same instance.
     */
    private var progressDialog: Dialog? = null
    private val exitDelayMillis = 2000L
    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, so
     * exitResetTask runs on the UI thread.
     */
    private val handler = Handler()
    private val exitResetTask = Runnable { exitPending = false }
    /**
     * Shared by the four sort options in showSortDialog, which stores the dialog in each option's
     * tag; a click with no view or no tag does nothing. Each option id maps to a stored order
     * value from 0 to 3.
     */
    private val sortClickListener = View.OnClickListener { v ->
        if (v == null || v.tag == null) return@OnClickListener
        val map = HashMap<String, Any?>()
        // The cast relies on showSortDialog having put the dialog in the tag before the dialog is
        // shown.
        val dialog =  v.tag as Dialog
        // An id outside the four options leaves the stored order unchanged, but the dialog is
        // still dismissed and the list still reloads.
        when (v.id) {
            R.id.tv_time_asc -> {
                SharePreferenceUtils.put("key_file_list_order", 0)
                map["type"] = "时间升序"
            }
            R.id.tv_time_desc -> {
                SharePreferenceUtils.put("key_file_list_order", 1)
                map["type"] = "时间降序"
            }
            R.id.tv_file_size_asc -> {
                SharePreferenceUtils.put("key_file_list_order", 2)
                map["type"] = "大小升序"
            }
            R.id.tv_file_size_desc -> {
                SharePreferenceUtils.put("key_file_list_order", 3)
                map["type"] = "大小降序"
            }
        }
        // The order is written to preferences before loadVideoFileList is called, and the
        // analytics event carries the chosen label as its type.
        dialog.dismiss()
        MobclickAgent.onEventObject(this@MainActivity, "toolbar_sort", map)
        viewModel.loadVideoFileList()
    }

    /**
     * setContentView has to come first because initViews and observeViewModel both look up views
     * by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_ac_main)
        initViews()
        observeViewModel()
    }

    override fun observeViewModel() {
        // Every mode change both swaps the toolbar icon and stores the mode, 0 for list and 1 for
        // grid, so the preference always follows the latest toggle.
        viewModel.showListMode.observe(this) {
            if (it == MainViewModel.SHOW_MODE.LIST) {
                findViewById<AppCompatImageView>(R.id.iv_show_mode)
                    .setImageResource(R.drawable.ic_list)
                SharePreferenceUtils.put("key_show_list_mode", 0)
            } else if (it == MainViewModel.SHOW_MODE.GRID) {
                findViewById<AppCompatImageView>(R.id.iv_show_mode)
                    .setImageResource(R.drawable.ic_grid)
                SharePreferenceUtils.put("key_show_list_mode", 1)
            }
        }
        // This is set after the observer is attached, so the icon and stored key are applied
        // through it. Every launch starts in the stored mode.
        viewModel.showListMode.value = if (SharePreferenceUtils.get("key_show_list_mode", 0) == 1)
            MainViewModel.SHOW_MODE.GRID else MainViewModel.SHOW_MODE.LIST

        // A recreated activity gets its list fragment back from the saved state.
        if (supportFragmentManager.findFragmentById(R.id.layout_fragment) == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.layout_fragment, VideoListFragment.newInstance())
            transaction.commit()
        }

        // On every edit-mode change the menus are swapped. Entering edit mode refreshes the count;
        // leaving it unchecks choose-all and also resets isChooseAll directly, since unchecking an
        // already unchecked box fires no change listener.
        viewModel.isEditMode.observe(this) {
            toggleEditMode()
            if (it) {
                updateChosenSize()
            } else {
                findViewById<CheckBox>(R.id.cb_choose_all).apply {
                    isChecked = false
                }
                viewModel.isChooseAll.value = false
            }
        }

        // Selection changes only touch the count while edit mode is on; outside edit mode the
        // label is hidden anyway.
        viewModel.editPreparedFileList.observe(this) {
            if (viewModel.isEditMode.value == true) {
                updateChosenSize()
            }
        }

        // All three states go through the one cached dialog, so a completed or failed delete
        // dismisses the same dialog that START showed.
        viewModel.deleteState.observe(this) {
            if (it == MainViewModel.DELETE_STATE.START) {
                createProgressDialog().show()
            } else if (it == MainViewModel.DELETE_STATE.COMPLETED) {
                createProgressDialog().dismiss()
            } else if (it == MainViewModel.DELETE_STATE.FAILED) {
                createProgressDialog().dismiss()
            }
        }

        // The checkbox label flips between the choose-all and cancel wording to match the current
        // state.
        viewModel.isChooseAll.observe(this) {
            if (it) {
                findViewById<CheckBox>(R.id.cb_choose_all).setText(R.string.cancel_choose_all)
            } else {
                findViewById<CheckBox>(R.id.cb_choose_all).setText(R.string.choose_all)
            }
        }
    }

    /**
     * A value of false hides the edit menu, whose end callback slides the normal menu back, and
     * collapses the selection bar. Any other value, true or null, runs the reverse pair.
     */
    private fun toggleEditMode() {
        if (viewModel.isEditMode.value == false) {
            hideEditMenu()
            hideEditModeChoose()
        } else {
            hideNormalMenu()
            showEditModeChoose()
        }
    }

    override fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val titleTextView = findViewById<TextView>(R.id.tv_toolbar_title)
        titleTextView.text = getString(R.string.app_name)
        findViewById<AppCompatImageView>(R.id.iv_show_mode)
            .setOnClickListener {
                // The toggle goes to GRID only from LIST; GRID or an unset value becomes LIST. The
                // observer then updates the icon and the stored mode.
                viewModel.showListMode.value =
                    if (viewModel.showListMode.value == MainViewModel.SHOW_MODE.LIST) {
                        MainViewModel.SHOW_MODE.GRID
                    } else {
                        MainViewModel.SHOW_MODE.LIST
                    }
                val map = HashMap<String, Any?>()
                // LiveData's value is set synchronously on the main thread, so this reads the mode
                // just chosen.
                map["mode"] = if(viewModel.showListMode.value == MainViewModel.SHOW_MODE.LIST) "列表" else "网格"
                MobclickAgent.onEventObject(this, "toolbar_list_mode", map)
            }

        findViewById<AppCompatImageView>(R.id.iv_sort)
            .setOnClickListener {
                showSortDialog()
            }

        findViewById<EditText>(R.id.et_filter).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke pushes the whole current text into the view model, not only the
                // changed part.
                viewModel.filterDataText.value = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {
                // Once the field is emptied it drops focus.
                if (TextUtils.isEmpty(s)) {
                    findViewById<EditText>(R.id.et_filter).clearFocus()
                }
            }
        })

        findViewById<AppCompatImageView>(R.id.iv_edit)
            .setOnClickListener {
                // An unset edit mode counts as off, so the first tap always enters edit mode.
                if (viewModel.isEditMode.value == null) {
                    viewModel.isEditMode.value = true
                } else {
                    viewModel.isEditMode.value = !viewModel.isEditMode.value!!
                }
                MobclickAgent.onEventObject(this, "toolbar_edit", HashMap())
            }

        findViewById<AppCompatImageView>(R.id.iv_details)
            .setOnClickListener {
                // A null or empty selection only shows a hint; the analytics event is still logged
                // either way.
                if (viewModel.editPreparedFileList.value.isNullOrEmpty()) {
                    Snackbar.make(findViewById<FrameLayout>(R.id.layout_fragment), getString(R.string.you_didnt_choose_any_video), Snackbar.LENGTH_LONG).show()
                } else {
                    showFileDetails(viewModel.editPreparedFileList.value!!)
                }
                MobclickAgent.onEventObject(this, "toolbar_details", HashMap())
            }

        findViewById<AppCompatImageView>(R.id.iv_delete)
            .setOnClickListener {
                if (viewModel.editPreparedFileList.value.isNullOrEmpty()) {
                    Snackbar.make(findViewById<FrameLayout>(R.id.layout_fragment), getString(R.string.you_didnt_choose_any_video), Snackbar.LENGTH_LONG).show()
                } else {
                    // The default is true, so the confirmation appears until the user opts out
                    // from inside it.
                    val needShowTips = SharePreferenceUtils.get("key_need_show_delete_tips", true)
                    if (needShowTips) {
                        showDeleteTipsDialog()
                    } else {
                        deleteEditPreparedList()
                    }
                }
                MobclickAgent.onEventObject(this, "toolbar_delete", HashMap())
            }

        // Manual checks and unchecks feed isChooseAll; the isEditMode observer also unchecks the
        // box when leaving edit mode.
        findViewById<CheckBox>(R.id.cb_choose_all).setOnCheckedChangeListener{ _, isChecked ->
            viewModel.isChooseAll.value = isChecked
        }
    }

    /**
     * The "don't show again" choice is stored only when the user confirms the delete; cancelling
     * leaves the prompt on for next time.
     */
    private fun showDeleteTipsDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_nomore_delete_tips, null)
        val cb = view.findViewById<CheckBox>(R.id.cb_no_more_delete_tips)
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_tips_title)
            .setView(view)
            .setPositiveButton(R.string.delete) { _, _ ->
                if (cb.isChecked) {
                    SharePreferenceUtils.put("key_need_show_delete_tips", false)
                }
                deleteEditPreparedList()
            }.setNegativeButton(R.string.cancel, CancelDialogListener).create().show()
    }

    /**
     * Deletion itself is left to the view model, whose deleteState updates drive the progress
     * dialog.
     */
    private fun deleteEditPreparedList() {
        viewModel.deleteEditPreparedList()
    }

    /**
     * Shows how many files are selected, with "0" when the list has not been set yet.
     */
    private fun updateChosenSize() {
        findViewById<TextView>(R.id.tv_already_choose_size).apply {
            val list = viewModel.editPreparedFileList.value
            if (list != null) {
                text = list.size.toString()
            } else {
                text = "0"
            }
        }
    }

    /**
     * One file shows its name, formatted size and path; several show a count and a total size; an
     * empty list shows nothing.
     */
    fun showFileDetails(fileList: List<File>) {
        if (fileList.size == 1) {
            val file = fileList[0]
            val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_file_details, null)
            val tvTitle = view.findViewById<TextView>(R.id.tv_title)
            val tvSize = view.findViewById<TextView>(R.id.tv_size)
            val tvPath = view.findViewById<TextView>(R.id.tv_path)
            val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.dialog_details_title)
                .setPositiveButton(R.string.dialog_operation_close, DetailsCloseListener)
                .setView(view).create()
            tvTitle.text = file.name
            tvSize.text = DisplayUtils.formatFileSize(file.length())
            tvPath.text = file.path
            // The window exists once create() has run, which is why the animation is set only
            // after building the dialog.
            dialog.window.setWindowAnimations(R.style.CommonDialogAnim)
            dialog.show()
        } else if (fileList.size > 1) {
            val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_multifile_details, null)
            val tvCount = view.findViewById<TextView>(R.id.tv_file_count)
            val tvSize = view.findViewById<TextView>(R.id.tv_total_size)
            val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.dialog_details_title)
                .setPositiveButton(R.string.dialog_operation_close, MultiDetailsCloseListener)
                .setView(view).create()
            // In this branch the count and total come from the view model's current selection
            // rather than from fileList.
            tvCount.text = viewModel.editPreparedFileList.value?.size.toString()
            // Sizes are summed as a Double and truncated at the end; files of 1500 and 2500 bytes
            // give 4000.0, shown as 4000.
            var total = 0.0
            viewModel.editPreparedFileList.value!!.forEach {
                total += it.length()
            }
            tvSize.text = DisplayUtils.formatFileSize(total.toLong())
            dialog.window.setWindowAnimations(R.style.CommonDialogAnim)
            dialog.show()
        }
    }

    /**
     * Returns the cached dialog when there is one; otherwise builds a cancelable dialog with the
     * linear progress layout and keeps it for later calls.
     */
    private fun createProgressDialog(): Dialog {
        if (progressDialog != null) {
            return progressDialog as Dialog
        }
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_linear_progress, null)
        progressDialog = AlertDialog.Builder(this).setCancelable(true)
            .setView(view).create()
        return progressDialog as Dialog
    }

    /**
     * A new dialog is built on every call, and each of its four options carries that dialog in its
     * tag for sortClickListener.
     */
    private fun showSortDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_list_item_sort, null)
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(true).create()

        val tvSortTimeAsc = view.findViewById<TextView>(R.id.tv_time_asc)
        tvSortTimeAsc.setOnClickListener(sortClickListener)
        val tvSortTimeDesc = view.findViewById<TextView>(R.id.tv_time_desc)
        tvSortTimeDesc.setOnClickListener(sortClickListener)
        val tvSortSizeAsc = view.findViewById<TextView>(R.id.tv_file_size_asc)
        tvSortSizeAsc.setOnClickListener(sortClickListener)
        val tvSortSizeDesc = view.findViewById<TextView>(R.id.tv_file_size_desc)
        tvSortSizeDesc.setOnClickListener(sortClickListener)
        tvSortTimeAsc.tag = dialog
        tvSortTimeDesc.tag = dialog
        tvSortSizeAsc.tag = dialog
        tvSortSizeDesc.tag = dialog

        // The stored order is read with a default of 1, so before any choice the time-descending
        // mark is shown. A stored 2 shows only the size-ascending mark.
        view.findViewById<ImageView>(R.id.iv_time_asc_selected).visibility =
            if (SharePreferenceUtils.get("key_file_list_order", 1) == 0)
            View.VISIBLE else View.GONE
        view.findViewById<ImageView>(R.id.iv_time_desc_selected).visibility =
            if (SharePreferenceUtils.get("key_file_list_order", 1)
                == 1) View.VISIBLE else View.GONE
        view.findViewById<ImageView>(R.id.iv_file_size_asc_selected).visibility =
            if (SharePreferenceUtils.get("key_file_list_order", 1)
                == 2) View.VISIBLE else View.GONE
        view.findViewById<ImageView>(R.id.iv_file_size_desc_selected).visibility =
            if (SharePreferenceUtils.get("key_file_list_order", 1)
                == 3) View.VISIBLE else View.GONE
        dialog.show()
    }

    private fun hideNormalMenu() {
        // Hide normal menu, then show edit menu
        findViewById<LinearLayout>(R.id.layout_menu_normal_mode).clearAnimation()
        // Slides the menu right by its own width from wherever it is now; at width 200 and offset
        // 0 it goes from 0 to 200 over 300 ms.
        ValueAnimator.ofFloat(
            findViewById<LinearLayout>(R.id.layout_menu_normal_mode).translationX,
            findViewById<LinearLayout>(R.id.layout_menu_normal_mode).translationX +
                    findViewById<LinearLayout>(R.id.layout_menu_normal_mode).width
        ).apply {
            addUpdateListener {
                val x = it.animatedValue as Float
                findViewById<LinearLayout>(R.id.layout_menu_normal_mode).translationX = x
            }
            addListener(object : AnimatorListenerAdapter() {
                // Only once the slide is over is the menu removed from layout and the edit menu
                // brought in, so the two menus never animate at the same time.
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<LinearLayout>(R.id.layout_menu_normal_mode).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layout_menu_normal_mode).clearAnimation()
                    showEditMenu()
                }
            })
            interpolator = AccelerateDecelerateInterpolator()
            duration = 300
            start()
        }
    }

    /**
     * Mirror of hideNormalMenu: slides the edit menu out by its width, then hides it and starts
     * showNormalMenu.
     */
    private fun hideEditMenu() {
        // Hide edit menu
        findViewById<LinearLayout>(R.id.layout_menu_edit_mode).clearAnimation()
        ValueAnimator.ofFloat(
            findViewById<LinearLayout>(R.id.layout_menu_edit_mode).translationX,
            findViewById<LinearLayout>(R.id.layout_menu_edit_mode).translationX +
                    findViewById<LinearLayout>(R.id.layout_menu_edit_mode).width
        ).apply {
            addUpdateListener {
                val x = it.animatedValue as Float
                findViewById<LinearLayout>(R.id.layout_menu_edit_mode).translationX = x
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<LinearLayout>(R.id.layout_menu_edit_mode).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layout_menu_edit_mode).clearAnimation()
                    showNormalMenu()
                }
            })
            interpolator = AccelerateDecelerateInterpolator()
            duration = 300
            start()
        }
    }

    private fun showNormalMenu() {
        // Posting defers the work until the view's queued layout has run, so the slide starts from
        // a laid-out view.
        findViewById<LinearLayout>(R.id.layout_menu_normal_mode).post {
            findViewById<LinearLayout>(R.id.layout_menu_normal_mode).clearAnimation()
            findViewById<LinearLayout>(R.id.layout_menu_normal_mode).visibility = View.VISIBLE
            // Returns from whatever offset the earlier hide left, such as 200, back to 0.
            ValueAnimator.ofFloat(findViewById<LinearLayout>(R.id.layout_menu_normal_mode).translationX, 0f).apply {
                addUpdateListener {
                    val x = it.animatedValue as Float
                    findViewById<LinearLayout>(R.id.layout_menu_normal_mode).translationX = x
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<LinearLayout>(R.id.layout_menu_normal_mode).clearAnimation()
                    }
                })
                interpolator = AccelerateDecelerateInterpolator()
                duration = 300
                start()
            }
        }
    }

    private fun showEditMenu() {
        findViewById<LinearLayout>(R.id.layout_menu_edit_mode).post {
            findViewById<LinearLayout>(R.id.layout_menu_edit_mode).clearAnimation()
            findViewById<LinearLayout>(R.id.layout_menu_edit_mode).visibility = View.VISIBLE
            // Starts one width to the right, say 200, whatever offset a hide has left, and slides
            // to 0.
            ValueAnimator.ofFloat(
                    findViewById<LinearLayout>(R.id.layout_menu_edit_mode).width.toFloat(), 0f).apply {
                addUpdateListener {
                    val x = it.animatedValue as Float
                    findViewById<LinearLayout>(R.id.layout_menu_edit_mode).translationX = x
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<LinearLayout>(R.id.layout_menu_edit_mode).clearAnimation()
                    }
                })
                interpolator = AccelerateDecelerateInterpolator()
                duration = 300
                start()
            }
        }
    }

    /**
     * The bar is made visible first and the grow animation is posted, so it starts after the bar
     * has been laid out.
     */
    private fun showEditModeChoose() {
        findViewById<RelativeLayout>(R.id.layout_edit_mode_choose).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.layout_edit_mode_choose).post {
            buildHeightAnimator(findViewById<RelativeLayout>(R.id.layout_edit_mode_choose),
                0, DisplayUtils.dpToPx(this@MainActivity, 60F).toInt()).start()
        }
    }

    private fun hideEditModeChoose() {
        // The bar goes invisible at once while its height shrinks, keeping its space until the end
        // callback sets GONE.
        findViewById<RelativeLayout>(R.id.layout_edit_mode_choose).visibility = View.INVISIBLE
        buildHeightAnimator(findViewById<RelativeLayout>(R.id.layout_edit_mode_choose),
            DisplayUtils.dpToPx(this@MainActivity, 60F).toInt(),
            0).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<RelativeLayout>(R.id.layout_edit_mode_choose).visibility = View.GONE
                }
            })
            start()
        }
    }

    /**
     * Returns the animator unstarted so callers can attach listeners first; hideEditModeChoose
     * adds its end callback this way.
     */
    private fun buildHeightAnimator(view: View, start: Int, end: Int) =
        ValueAnimator.ofFloat(start.toFloat(), end.toFloat()).apply {
            addUpdateListener(HeightAnimatorUpdateListener(view))
            duration = 300
            interpolator = AccelerateDecelerateInterpolator()
        }

    /**
     * In edit mode, back only leaves edit mode and leaves exitPending alone. Otherwise the first
     * press sets exitPending, shows a hint and schedules a reset after 2000 ms; a second press
     * before the reset calls super and exits.
     */
    override fun onBackPressed() {
        if (viewModel.isEditMode.value == true) {
            viewModel.isEditMode.value = false
        } else {
            if (exitPending) {
                super.onBackPressed()
            } else {
                exitPending = true
                Snackbar.make(findViewById<CoordinatorLayout>(R.id.layout_root), getString(R.string.click_one_mor_time_for_exit), Snackbar.LENGTH_LONG).show()
                handler.postDelayed(exitResetTask, exitDelayMillis)
            }
        }
    }
}
