/*
 * Shows video files in a RecyclerView as a one-column list or a three-column grid, and lets the
 * user sort, search, view details and, in an edit mode, select and delete them. initData builds
 * the SelectionManager and the adapter, and constructs a DeleteFilePresenter around this activity.
 * The VideoListView the activity drives arrives later through onResult, which stores it, hands it
 * to the adapter and runs the storage permission check that asks it to loadVideos. Loaded files
 * come back through showVideos, which rebuilds the adapter, and mode switches come back through
 * onModeChanged, which swaps the normal and edit menus with chained slide animations. The show
 * mode, the sort order and the delete-tip choice are kept in SharePreferenceUtils across launches.
 */
package xyz.vellevia.wechatvideomanager.activities

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer

import java.io.File

import xyz.vellevia.wechat_video_manager.R
import xyz.vellevia.wechatvideomanager.animators.SlideItemAnimator
import xyz.vellevia.wechatvideomanager.adapters.VideoListAdapterOld
import xyz.vellevia.wechatvideomanager.utils.DisplayUtils
import xyz.vellevia.wechatvideomanager.utils.SharePreferenceUtils
import xyz.vellevia.wechatvideomanager.base.BaseActivity
import xyz.vellevia.wechatvideomanager.contracts.VideoListPresenter
import xyz.vellevia.wechatvideomanager.contracts.VideoListView
import xyz.vellevia.wechatvideomanager.callbacks.DeleteCallback
import xyz.vellevia.wechatvideomanager.selection.SelectionManager
import xyz.vellevia.wechatvideomanager.presenters.DeleteFilePresenter

/**
 * Until onResult supplies a VideoListView, every presenter?. call does nothing and every
 * presenter!! call throws.
 */
class MainActivityOld : BaseActivity(), VideoListPresenter {

    companion object {
        // 再按一次返回键退出的等待时间
        private const val EXIT_DELAY_TIME = 2000L
    }

    /**
     * Built while the activity is constructed on the main thread, so it posts to the main looper;
     * its one use is the delayed reset of exitPending.
     */
    private val handler = Handler()
    /**
     * Written only by onResult and null until then; every mode check below reads its mode.
     */
    private var presenter: VideoListView? = null
    /**
     * Null means the next applyShowMode builds and attaches a new adapter; showVideos nulls it so
     * that one gets built for the fresh list.
     */
    private var adapter: VideoListAdapterOld? = null
    /**
     * True between the first back press and either a second press, which exits, or
     * resetExitRunnable firing EXIT_DELAY_TIME later.
     */
    private var exitPending = false
    /**
     * 0 means list (one span, ic_list icon); the toggle writes 1 for the grid, and applyShowMode
     * treats any nonzero value as the three-span grid.
     */
    private var showMode = 0
    /**
     * The list a newly built adapter receives; showVideos replaces it, and each search keystroke
     * overwrites it with adapter.files.
     */
    private var fileList: List<File>? = null
    // Set once the storage permission is refused, so a resume does not ask again
    private var permissionRefused = false

    // 侧滑多选、点触多选
    private var selectionListener: SelectionManager? = null

    /**
     * In edit mode, back returns to normal mode. Otherwise the first press arms exitPending and
     * shows a snackbar, and a press within EXIT_DELAY_TIME leaves: presses at 0 s and 1.5 s exit,
     * while a second press at 2.5 s only arms it again. While presenter is null the press is
     * swallowed.
     */
    override fun onBackPressed() {
        if (presenter != null) {
            if (presenter?.mode == DeleteFilePresenter.getEditMode()) {
                presenter?.switchMode(DeleteFilePresenter.getNormalMode())
            } else {
                if (exitPending) {
                    super.onBackPressed()
                } else {
                    exitPending = true
                    Snackbar.make(findViewById(R.id.layout_root), getString(R.string.click_one_mor_time_for_exit),
                            Snackbar.LENGTH_LONG).show()
                    handler.postDelayed(resetExitRunnable, EXIT_DELAY_TIME)
                }
            }
        }
    }

    /**
     * setContentView has to come first because initData and initViews look views up by id.
     * initData has to run before initViews, which dereferences the SelectionManager that initData
     * creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_ac_main_old)
        initData()
        initViews()
        val toolbar = findViewById<Toolbar>(R.id.main_toolbar)
        toolbar.title = getString(R.string.app_name)
        setSupportActionBar(toolbar)
    }

    /**
     * Every return to the foreground repeats the permission check, so with the permission granted
     * and a presenter present the videos are reloaded; after a refusal nothing is requested again.
     */
    override fun onResume() {
        super.onResume()
        checkStoragePermission()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Builds the adapter only when none exists, then on each call sets the icon and a new
     * GridLayoutManager for the mode, stores the mode and rebinds the presenter and long-click
     * listener. For mode 1 the recycler gets three spans and the ic_grid icon; for 0 it gets one
     * span and ic_list.
     */
    private fun applyShowMode(mode: Int) {
        showMode = mode
        // 首次调用时创建 adapter
        var isNewAdapter = false
        if (adapter == null) {
            adapter = VideoListAdapterOld(this, fileList, mode, selectionListener)
            isNewAdapter = true
        }
        if (mode == 0) {
            findViewById<AppCompatImageView>(R.id.iv_show_mode).setImageResource(R.drawable.ic_list)
            findViewById<RecyclerView>(R.id.recyclerview_video_list).layoutManager = GridLayoutManager(this, 1)
        } else {
            findViewById<AppCompatImageView>(R.id.iv_show_mode).setImageResource(R.drawable.ic_grid)
            findViewById<RecyclerView>(R.id.recyclerview_video_list).layoutManager = GridLayoutManager(this, 3)
        }
        adapter?.setViewMode(showMode)
        // An adapter that already existed was attached when it was built here, so attaching is
        // skipped for it.
        if (isNewAdapter) {
            findViewById<RecyclerView>(R.id.recyclerview_video_list).adapter = adapter
        }
        // initData reads this key back on the next launch.
        SharePreferenceUtils.put("key_show_list_mode", mode)
        // From initData the presenter may still be null here. onResult repeats setListener
        // once it arrives.
        adapter?.setListener(presenter)
        // 长按文件进入「编辑模式」
        adapter?.setItemLongClickListener(View.OnLongClickListener { view ->
            if (view != null) {
                // A long press enters edit mode only from normal mode and refreshes the chosen
                // count; in any other mode, or with no presenter, it does nothing, and returning
                // true consumes the press either way.
                if (presenter?.mode == DeleteFilePresenter.getNormalMode()) {
                    presenter?.switchMode(DeleteFilePresenter.getEditMode())
                    updateChosenSize()
                }
            }
            true
        })
    }

    /**
     * The SelectionManager must exist before applyShowMode runs, because the adapter constructor
     * takes it.
     */
    override fun initData() {
        super.initData()

        // 显示类型（列表还是网格）
        showMode = SharePreferenceUtils.get("key_show_list_mode", 0)

        // 侧滑状态下的多选
        selectionListener = SelectionManager()
        // The callback reads the adapter field when it fires, so range updates reach whichever
        // adapter showVideos last built.
        selectionListener?.setSelectionCallback(object : SelectionManager.SelectionCallback {
            override fun onSelectChanged(start: Int, end: Int, selected: Boolean) {
                adapter?.updateSelectionRange(start, end, selected)
            }
        })

        // 应用显示模式（adapter、layoutmanager、recyclerview 设置）
        applyShowMode(showMode)
        // The instance is not kept here. The activity only uses the VideoListView it receives
        // through onResult.
        DeleteFilePresenter(this)
    }

    /**
     * Wires the buttons, the choose-all box and the search box; it runs after initData because of
     * selectionListener!!.
     */
    override fun initViews() {
        super.initViews()
        findViewById<TextView>(R.id.tv_toolbar_title).text = getString(R.string.app_name)

        // 侧滑状态下的多选
        findViewById<RecyclerView>(R.id.recyclerview_video_list).addOnItemTouchListener(selectionListener!!)
        findViewById<RecyclerView>(R.id.recyclerview_video_list).itemAnimator = SlideItemAnimator()
        findViewById<AppCompatImageView>(R.id.iv_sort)
                .setOnClickListener {
                    showSortDialog()
                }
        // Enters edit mode without the normal-mode check that the long-press path makes, then
        // shows the selection count.
        findViewById<AppCompatImageView>(R.id.iv_edit)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        presenter?.switchMode(DeleteFilePresenter.getEditMode())
                        updateChosenSize()
                    }
                })
        findViewById<AppCompatImageView>(R.id.iv_details)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Nothing happens until a presenter exists; the current selectedItems are
                        // passed to showDetails.
                        presenter?.run {
                            showDetails(selectedItems)
                        }
                    }
                })
        findViewById<AppCompatImageView>(R.id.iv_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Requires onResult to have run; the !! throws before that.
                if (presenter!!.selectedItems.isEmpty()){
                    Snackbar.make(findViewById(R.id.recyclerview_video_list),
                            getString(R.string.you_didnt_choose_any_video), Snackbar.LENGTH_LONG).show()
                } else {
                    // 需要时先显示删除提示，否则直接删除所选视频
                    val showTips = SharePreferenceUtils.get("key_need_show_delete_tips", true)
                    // The setting defaults to true and turns false only through the checkbox in
                    // showDeleteTipsDialog, after which deletion runs without asking.
                    if (showTips == true) {
                        showDeleteTipsDialog()
                    } else {
                        deleteSelectedVideos()
                    }
                }
            }
        })
        // The checkbox state after the click decides: checked selects everything and relabels the
        // box to cancel, unchecked calls exitEditMode and relabels it to choose all.
        findViewById<CheckBox>(R.id.cb_choose_all).setOnClickListener {
            if (findViewById<CheckBox>(R.id.cb_choose_all).isChecked) {
                presenter?.chooseAll()
                findViewById<CheckBox>(R.id.cb_choose_all).setText(R.string.cancel_choose_all)
            } else {
                presenter?.exitEditMode()
                findViewById<CheckBox>(R.id.cb_choose_all).setText(R.string.choose_all)
            }
        }
        // Changes spanCount on the installed GridLayoutManager instead of creating one as
        // applyShowMode does, so the cast relies on applyShowMode having set a GridLayoutManager.
        // From showMode 0 it goes to 3 spans and stores 1; from any other value it goes to 1 span
        // and stores 0.
        findViewById<AppCompatImageView>(R.id.iv_show_mode).setOnClickListener {
            if (showMode == 0) {
                findViewById<AppCompatImageView>(R.id.iv_show_mode).setImageResource(R.drawable.ic_grid)
                (findViewById<RecyclerView>(R.id.recyclerview_video_list).layoutManager as GridLayoutManager).spanCount = 3
                showMode = 1
                adapter?.setViewMode(showMode)
                SharePreferenceUtils.put("key_show_list_mode", showMode)
            } else {
                findViewById<AppCompatImageView>(R.id.iv_show_mode).setImageResource(R.drawable.ic_list)
                (findViewById<RecyclerView>(R.id.recyclerview_video_list).layoutManager as GridLayoutManager).spanCount = 1
                showMode = 0
                adapter?.setViewMode(showMode)
                SharePreferenceUtils.put("key_show_list_mode", showMode)
            }
            // The first visible position is read after the span change and scrolled to, keeping
            // that item in view after the reflow.
            findViewById<RecyclerView>(R.id.recyclerview_video_list).scrollToPosition((findViewById<RecyclerView>(R.id.recyclerview_video_list).layoutManager as GridLayoutManager).findFirstVisibleItemPosition())
        }
        setupSearchWatcher()
    }

    /**
     * Shows the size of the presenter's selectedItems, e.g. "3" for three chosen files.
     */
    override fun updateChosenSize() {
        findViewById<TextView>(R.id.tv_already_choose_size).text = presenter!!.selectedItems.size.toString()
    }

    /**
     * Also called when the permission is refused, so the loading layout is hidden even when
     * nothing was loaded.
     */
    fun showEmptyState() {
        findViewById<TextView>(R.id.tv_no_data).text = getString(R.string.no_videos)
        findViewById<RelativeLayout>(R.id.layout_empty).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.layout_loading).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layout_data).visibility = View.GONE
    }

    /**
     * The loaded list: a new adapter is built for it, and the empty state shows when it has none.
     */
    override fun showVideos(files: List<File>) {
        fileList = files
        // Nulling the adapter makes applyShowMode build a new one from the fresh fileList and
        // attach it, and also registers the presenter and long-click listener on it again.
        adapter = null
        applyShowMode(showMode)
        findViewById<RelativeLayout>(R.id.layout_loading).visibility = View.GONE
        if (files.isEmpty()) {
            showEmptyState()
        } else {
            findViewById<RelativeLayout>(R.id.layout_empty).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_data).visibility = View.VISIBLE
        }
    }

    override fun selectAll() {
        adapter?.selectAll()
    }

    /**
     * Stores the view that all later presenter calls use; a null argument clears it again and
     * turns those calls back into no-ops.
     */
    override fun onResult(presenter: VideoListView?) {
        this.presenter = presenter
        this.adapter?.setListener(presenter)
        checkStoragePermission()    // setPrensenter 之后才进行 adapter 的视频数据
    }

    /**
     * The menus are swapped before the adapter learns the new selection mode.
     */
    override fun onModeChanged(mode: Int) {
        switchModeMenus()
        adapter?.setSelectionMode(mode)
    }

    /**
     * One file gets a dialog with its name, formatted size and path; more than one gets a count
     * and a total size; an empty list shows no dialog.
     */
    override fun showFileDetails(files: List<File>) {
        // 显示所选视频的信息：只有一个视频或者多个视频的不同显示信息
        if (files.size == 1) {
            val selectedFile = files[0]
            val root = LayoutInflater.from(this).inflate(R.layout.layout_dialog_file_details, null)
            val tvFileName = root.findViewById<TextView>(R.id.tv_title)
            val tvFileSize = root.findViewById<TextView>(R.id.tv_size)
            val tvFilePath = root.findViewById<TextView>(R.id.tv_path)
            val dialog = AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_details_title)
                    .setPositiveButton(R.string.dialog_operation_close, { dialogInterface, _ -> dialogInterface.dismiss() })
                    .setView(root)
                    .create()
            tvFileName.text = selectedFile.name
            tvFileSize.text = DisplayUtils.formatFileSize(selectedFile.length())
            tvFilePath.text = selectedFile.path
            dialog.window?.setWindowAnimations(R.style.CommonDialogAnim)
            dialog.show()
        } else if (files.size > 1) {
            val root = LayoutInflater.from(this).inflate(R.layout.layout_dialog_multifile_details, null)
            val tvFileCount = root.findViewById<TextView>(R.id.tv_file_count)
            val tvTotalSize = root.findViewById<TextView>(R.id.tv_total_size)
            val dialog = AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_details_title)
                    .setPositiveButton(R.string.dialog_operation_close, { dialogInterface, _ -> dialogInterface.dismiss() })
                    .setView(root)
                    .create()
            // The count and the sizes here come from presenter.selectedItems, not from the files
            // argument.
            tvFileCount.text = presenter!!.selectedItems.size.toString()
            // File lengths are summed as a Double and truncated back to Long: 1500000 and 2500000
            // bytes give 4000000.0, shown as formatFileSize(4000000).
            var totalSize = 0.0
            presenter!!.selectedItems.forEach {
                totalSize += it.length()
            }
            tvTotalSize.text = DisplayUtils.formatFileSize(totalSize.toLong())
            dialog.window?.setWindowAnimations(R.style.CommonDialogAnim)
            dialog.show()
        }
    }

    /**
     * 视频搜索功能逻辑的处理
     */
    private fun setupSearchWatcher() {
        // Only onTextChanged acts: each change runs the adapter's filter with the full current
        // text, then copies adapter.files into fileList; with no adapter nothing is filtered and
        // fileList becomes null.
        findViewById<EditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                adapter?.filter?.filter(s.toString())
                fileList = adapter?.files
            }

        })
    }

    /**
     * 权限申请
     */
    private fun checkStoragePermission() {
        // Only READ_EXTERNAL_STORAGE is checked, but READ and WRITE are requested together, and
        // RxPermissions emits a single true only when every requested permission is granted. This
        // runs from onResume, onResult and each sort choice, so a granted permission means a
        // reload each time; loadVideos is skipped while presenter is null.
        val rxPermission = RxPermissions(this)
        if (rxPermission.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            presenter?.loadVideos()
        } else if (!permissionRefused) {
            // On denial a toast and the empty state are shown, and the permission is not asked
            // for again.
            rxPermission
                    .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(object : Consumer<Boolean> {
                        override fun accept(granted: Boolean) {
                            if (granted) {
                                presenter?.loadVideos()
                            } else {
                                permissionRefused = true
                                Toast.makeText(this@MainActivityOld,
                                        R.string.permission_not_granted,
                                        Toast.LENGTH_LONG).show()
                                showEmptyState()
                            }
                        }
                    })
        }
    }

    /**
     * Makes the chooser visible, then posts the animation so it starts after the visibility change
     * has been handled, growing the height from 0 to 60 dp over 300 ms.
     */
    private fun showEditModeChooser() {
        findViewById<RelativeLayout>(R.id.layout_edit_mode_choose).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.layout_edit_mode_choose).post {
            createHeightAnimator(findViewById(R.id.layout_edit_mode_choose),
                    0,
                    DisplayUtils.dpToPx(this, 60f).toInt())
                    .start()
        }
    }

    /**
     * Delete runs the deletion whether or not the box is ticked; ticking it also stores false so
     * that the delete button skips this dialog next time. Cancel only dismisses.
     */
    private fun showDeleteTipsDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_nomore_delete_tips, null)
        val cbNomore = view.findViewById<CheckBox>(R.id.cb_no_more_delete_tips)
        AlertDialog.Builder(this)
                .setTitle(R.string.delete_tips_title)
                .setView(view)
                .setPositiveButton(R.string.delete, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        if (cbNomore.isChecked) {
                            SharePreferenceUtils.put("key_need_show_delete_tips", false)
                        }
                        deleteSelectedVideos()
                    }
                })
                .setNegativeButton(R.string.cancel, { dialogInterface, _ -> dialogInterface.dismiss() })
                .create()
                .show()
    }

    /**
     * Posted, so the width is read on a later turn of the message queue. The menu then slides from
     * a translationX equal to its width to 0 over 300 ms, so a 300 px wide menu enters from 300 px
     * to the right.
     */
    private fun showEditMenu() {
        findViewById<LinearLayout>(R.id.layout_menu_edit_mode).post {
            findViewById<LinearLayout>(R.id.layout_menu_edit_mode).clearAnimation()
            findViewById<LinearLayout>(R.id.layout_menu_edit_mode).visibility = View.VISIBLE
            ValueAnimator.ofFloat(findViewById<LinearLayout>(R.id.layout_menu_edit_mode).width.toFloat(),
                    0f)
                    .apply {
                        addUpdateListener { animation ->
                            val value = animation.animatedValue as Float
                            findViewById<LinearLayout>(R.id.layout_menu_edit_mode).translationX = value
                        }
                        addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator?) {
                                findViewById<LinearLayout>(R.id.layout_menu_edit_mode).clearAnimation()
                            }
                        })
                        interpolator = AccelerateDecelerateInterpolator()
                        duration = 300L
                    }.start()
        }
    }

    /**
     * Slides back to 0 over 300 ms from wherever hideNormalMenu left translationX, which is one
     * menu width further right.
     */
    private fun showNormalMenu() {
        findViewById<LinearLayout>(R.id.layout_menu_normal_mode).post {
            findViewById<LinearLayout>(R.id.layout_menu_normal_mode).clearAnimation()
            findViewById<LinearLayout>(R.id.layout_menu_normal_mode).visibility = View.VISIBLE
            ValueAnimator.ofFloat(findViewById<LinearLayout>(R.id.layout_menu_normal_mode).translationX,
                    0f)
                    .apply {
                        addUpdateListener { animation ->
                            val value = animation.animatedValue as Float
                            findViewById<LinearLayout>(R.id.layout_menu_normal_mode).translationX = value
                        }
                        addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator?) {
                                findViewById<LinearLayout>(R.id.layout_menu_normal_mode).clearAnimation()
                            }
                        })
                        interpolator = AccelerateDecelerateInterpolator()
                        duration = 300L
                    }.start()
        }
    }

    /**
     * Each sort option carries the dialog in its tag, set by showSortDialog, so this shared
     * listener can dismiss it; a view without a tag is ignored. The stored codes are 0 time
     * ascending, 1 time descending, 2 size ascending and 3 size descending. The permission check
     * afterwards requests a reload through loadVideos when permitted.
     */
    private val sortClickListener = object : View.OnClickListener{
        override fun onClick(v: View?) {
            if (v?.tag != null) {
                val alertDialog = v.tag as Dialog
                when (v.id) {
                    R.id.tv_time_asc -> {
                        SharePreferenceUtils.put("key_file_list_order", 0)
                    }
                    R.id.tv_time_desc -> {
                        SharePreferenceUtils.put("key_file_list_order", 1)
                    }
                    R.id.tv_file_size_asc -> {
                        SharePreferenceUtils.put("key_file_list_order", 2)
                    }
                    R.id.tv_file_size_desc -> {
                        SharePreferenceUtils.put("key_file_list_order", 3)
                    }
                }
                alertDialog.dismiss()
                checkStoragePermission()
            }
        }
    }

    /**
     * The dialog is created before the options are tagged, so each tag already holds it when an
     * option is clicked; the stored order decides which check mark is visible.
     */
    private fun showSortDialog() {
        val root = LayoutInflater.from(this).inflate(R.layout.layout_dialog_list_item_sort, null)
        val builder = AlertDialog.Builder(this)
                .setView(root)
        val alertDialog = builder.setCancelable(true).create()

        val fileTimeAsc = root.findViewById<TextView>(R.id.tv_time_asc)
        val fileTimeDesc = root.findViewById<TextView>(R.id.tv_time_desc)
        val fileSizeAsc = root.findViewById<TextView>(R.id.tv_file_size_asc)
        val fileSizeDesc = root.findViewById<TextView>(R.id.tv_file_size_desc)
        fileTimeAsc.setOnClickListener(sortClickListener)
        fileTimeDesc.setOnClickListener(sortClickListener)
        fileSizeAsc.setOnClickListener(sortClickListener)
        fileSizeDesc.setOnClickListener(sortClickListener)
        fileTimeAsc.tag = alertDialog
        fileTimeDesc.tag = alertDialog
        fileSizeAsc.tag = alertDialog
        fileSizeDesc.tag = alertDialog

        val ivAscTimeSelected = root.findViewById<AppCompatImageView>(R.id.iv_time_asc_selected)
        val ivDescTimeSelected = root.findViewById<AppCompatImageView>(R.id.iv_time_desc_selected)
        val ivAscSizeSelected = root.findViewById<AppCompatImageView>(R.id.iv_file_size_asc_selected)
        val ivDescSizeSelected = root.findViewById<AppCompatImageView>(R.id.iv_file_size_desc_selected)
        // Defaults to 1 (time descending). A value outside 0..3 leaves every mark hidden.
        val fileListOrder = SharePreferenceUtils.get("key_file_list_order", 1)
        ivAscTimeSelected.visibility = if (fileListOrder == 0) View.VISIBLE else View.GONE
        ivDescTimeSelected.visibility = if (fileListOrder == 1) View.VISIBLE else View.GONE
        ivAscSizeSelected.visibility = if (fileListOrder == 2) View.VISIBLE else View.GONE
        ivDescSizeSelected.visibility = if (fileListOrder == 3) View.VISIBLE else View.GONE

        alertDialog.show()
    }

    /**
     * Each branch hides one menu, and that hide's end listener shows the other, so the two menus
     * slide one after the other rather than together. The chooser bar grows in edit mode and
     * collapses in normal mode; any other mode changes nothing.
     */
    private fun switchModeMenus() {
        if (presenter?.mode == DeleteFilePresenter.getNormalMode()) {
            hideEditMenu()
            hideEditModeChooser()
        } else if (presenter?.mode == DeleteFilePresenter.getEditMode()){
            hideNormalMenu()
            showEditModeChooser()
        }
    }

    /**
     * Collapses the chooser from 60 dp to 0 over 300 ms and sets it GONE once the animation ends.
     */
    private fun hideEditModeChooser() {
        findViewById<RelativeLayout>(R.id.layout_edit_mode_choose).visibility = View.INVISIBLE
        val heightAnimator = createHeightAnimator(findViewById(R.id.layout_edit_mode_choose),
                DisplayUtils.dpToPx(this, 60f).toInt(),
                0)
        heightAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                findViewById<RelativeLayout>(R.id.layout_edit_mode_choose).visibility = View.GONE
            }
        })
        heightAnimator.start()
    }

    /**
     * Slides the edit menu right by its own width from its current translationX, e.g. from 0 to
     * 300 for a 300 px menu, then on end hides it and starts showNormalMenu.
     */
    private fun hideEditMenu() {
        findViewById<LinearLayout>(R.id.layout_menu_edit_mode).clearAnimation()
        ValueAnimator.ofFloat(findViewById<LinearLayout>(R.id.layout_menu_edit_mode).translationX,
                findViewById<LinearLayout>(R.id.layout_menu_edit_mode).translationX
                        + findViewById<LinearLayout>(R.id.layout_menu_edit_mode).width)
                .apply {
                    addUpdateListener { animation ->
                        val value = animation.animatedValue as Float
                        findViewById<LinearLayout>(R.id.layout_menu_edit_mode).translationX = value
                    }
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            findViewById<LinearLayout>(R.id.layout_menu_edit_mode).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.layout_menu_edit_mode).clearAnimation()
                            showNormalMenu()
                        }
                    })
                    interpolator = AccelerateDecelerateInterpolator()
                    duration = 300L
                }.start()
    }

    /**
     * Works like hideEditMenu for the normal menu and ends by starting showEditMenu.
     */
    private fun hideNormalMenu() {
        findViewById<LinearLayout>(R.id.layout_menu_normal_mode).clearAnimation()
        ValueAnimator.ofFloat(findViewById<LinearLayout>(R.id.layout_menu_normal_mode).translationX,
                findViewById<LinearLayout>(R.id.layout_menu_normal_mode).translationX
                        + findViewById<LinearLayout>(R.id.layout_menu_normal_mode).width)
                .apply {
                    addUpdateListener { animation ->
                        val value = animation.animatedValue as Float
                        findViewById<LinearLayout>(R.id.layout_menu_normal_mode).translationX = value
                    }
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            findViewById<LinearLayout>(R.id.layout_menu_normal_mode).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.layout_menu_normal_mode).clearAnimation()
                            showEditMenu()
                        }
                    })
                    interpolator = AccelerateDecelerateInterpolator()
                    duration = 300L
                }.start()
    }

    /**
     * 彻底删除所选视频
     */
    private fun deleteSelectedVideos() {
        var dialog: Dialog? = null
        // Runs only with a presenter. On success the adapter drops the selected rows first, then
        // the selection is cleared and normal mode restored; on failure the rows stay, and mode
        // and selection are reset in the opposite order.
        presenter?.deleteEditPreparedList(object : DeleteCallback {

            override fun onDeleteSuccess() {
                dialog?.dismiss()
                adapter?.deleteSelected()
                presenter?.clearSelection()
                presenter?.switchMode(DeleteFilePresenter.getNormalMode())
            }

            override fun onDeleteFailure() {
                dialog?.dismiss()
                presenter?.switchMode(DeleteFilePresenter.getNormalMode())
                presenter?.clearSelection()
            }
        })
    }

    /**
     * Returns an unstarted 300 ms animator from start to end pixels; ViewHeightUpdater writes each
     * value into the view's layout height, and callers add listeners before starting it.
     */
    private fun createHeightAnimator(view: View, start: Int, end: Int): ValueAnimator {
        val animator = ValueAnimator.ofFloat(start.toFloat(), end.toFloat())
        animator.addUpdateListener(ViewHeightUpdater(view))
        animator.duration = 300
        animator.interpolator = AccelerateDecelerateInterpolator()
        return animator
    }

    /**
     * Closes the double-back window that onBackPressed opened.
     */
    private val resetExitRunnable = object : Runnable {
        override fun run() {
            exitPending = false
        }
    }
}
