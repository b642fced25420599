/*
 * Shows the video files in a RecyclerView and switches between a tips panel and the list as the
 * inherited load-state callbacks fire: loading, empty, error, no permission and loaded. initViews
 * wires the selection helper into the list's touch handling and into a FileAdapter. It then
 * observes the view model's LiveData to show file details, track deletion progress, switch between
 * list and grid layouts, filter, enter edit mode and select all. mAdapter is only assigned in
 * initViews, so onDataLoaded and every observer depend on initViews having run first.
 */
package xyz.vellevia.wechatvideomanager.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.io.File

import xyz.vellevia.wechat_video_manager.R
import xyz.vellevia.wechatvideomanager.adapters.FileAdapter
import xyz.vellevia.wechatvideomanager.selection.SelectionManager
import xyz.vellevia.wechatvideomanager.utils.DisplayUtils
import xyz.vellevia.wechatvideomanager.viewmodels.MainViewModel.DELETE_STATE
import xyz.vellevia.wechatvideomanager.viewmodels.MainViewModel.SHOW_MODE

class VideoListFragment : MainListFragmentBase() {

    /**
     * Assigned in initViews. Any access before that, such as an early onDataLoaded, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAdapter: FileAdapter

    /**
     * Stays null until the first ensureProgressDialog call and is then reused. This way the
     * dismiss sent on COMPLETED or FAILED reaches the same dialog that START showed.
     */
    private var progressDialog: Dialog? = null

    /**
     * Builds the dialog on first use and returns the cached instance afterwards. It is cancelable,
     * so the user can back out of it even while a delete is still running.
     */
    private fun ensureProgressDialog(): Dialog {
        if (progressDialog != null) {
            return progressDialog!!
        }

        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.layout_dialog_linear_progress, null)

        progressDialog = AlertDialog.Builder(requireContext())
            .setCancelable(true)
            .setView(view)
            .create()

        return progressDialog!!
    }

    /**
     * Opens the system details page for this app's own package so the user can grant permissions
     * there. If no activity resolves the intent, the method does nothing.
     */
    private fun startAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        intent.data = Uri.fromParts("package", requireContext().packageName, null)
        if (intent.resolveActivity(requireContext().packageManager) != null) {
            requireContext().startActivity(intent)
        }
    }

    /**
     * The tips panel is hidden and the list is shown before the adapter receives the data.
     */
    override fun onDataLoaded() {
        requireView().findViewById<LinearLayout>(R.id.layout_tips).visibility = View.GONE
        requireView().findViewById<ViewGroup>(R.id.recyclerview).visibility = View.VISIBLE

        // In the loaded state videos is expected to be non-null; !! throws otherwise.
        mAdapter.setData(videos!!, true)
    }

    /**
     * The tips panel is reused as an empty-state message with no spinner, and the list is hidden.
     */
    override fun onEmpty() {
        requireView().findViewById<LinearLayout>(R.id.layout_tips).visibility =
            View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.pgb_loading).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_tips).text = getString(R.string.no_videos)

        requireView().findViewById<ViewGroup>(R.id.recyclerview).visibility = View.GONE
    }

    /**
     * Shows the error message in the tips panel. A tap retries through checkPermissionAndLoad, and
     * the listener then clears itself, so one tap starts exactly one retry.
     */
    override fun onError() {
        requireView().findViewById<LinearLayout>(R.id.layout_tips).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.pgb_loading).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_tips).text =
            getString(R.string.error_here)

        requireView().findViewById<ViewGroup>(R.id.recyclerview).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.tv_tips).setOnClickListener {
            checkPermissionAndLoad()
            requireView().findViewById<TextView>(R.id.tv_tips).setOnClickListener(null)
        }
    }

    /**
     * The spinner and the loading text are shown together, and the list stays hidden until a later
     * state replaces them.
     */
    override fun onLoading() {
        requireView().findViewById<LinearLayout>(R.id.layout_tips).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.pgb_loading).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_tips).text =
            getString(R.string.loading)

        requireView().findViewById<ViewGroup>(R.id.recyclerview).visibility = View.GONE
    }

    /**
     * Tapping the message opens the app settings once, after which the listener clears itself.
     * Granting the permission there does not reload the list by itself.
     */
    override fun onNoPermission() {
        requireView().findViewById<LinearLayout>(R.id.layout_tips).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.pgb_loading).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_tips).text =
            getString(R.string.no_permission_here)

        requireView().findViewById<ViewGroup>(R.id.recyclerview).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.tv_tips).setOnClickListener {
            startAppSettings()
            requireView().findViewById<TextView>(R.id.tv_tips).setOnClickListener(null)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_fg_main, container, false)
    }

    /**
     * A list of one file shows its name, size and path. Two or more files show the count and the
     * summed size. An empty list shows no dialog at all.
     */
    private fun showDetailsDialog(files: List<File>) {
        if (files.size == 1) {
            val file = files[0]
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.layout_dialog_file_details, null)
            val tvTitle = view.findViewById<TextView>(R.id.tv_title)
            val tvSize = view.findViewById<TextView>(R.id.tv_size)
            val tvPath = view.findViewById<TextView>(R.id.tv_path)

            val dialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_details_title)
                .setPositiveButton(R.string.dialog_operation_close,
                    SingleDismissListener
                )
                .setView(view)
                .create()

            tvTitle.text = file.name
            tvSize.text = DisplayUtils.formatFileSize(file.length())
            tvPath.text = file.path

            // The animation is set on the created dialog's window before show.
            dialog.window!!.setWindowAnimations(R.style.CommonDialogAnim)

            dialog.show()
        } else if (files.size > 1) {
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.layout_dialog_multifile_details, null)
            val tvFileCount = view.findViewById<TextView>(R.id.tv_file_count)
            val tvTotalSize = view.findViewById<TextView>(R.id.tv_total_size)

            val dialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_details_title)
                .setPositiveButton(R.string.dialog_operation_close,
                    MultiDismissListener
                )
                .setView(view)
                .create()

            tvFileCount.text = files.size.toString()

            // The sizes are summed as a Double and then truncated. For example, 1500 and 2500
            // bytes give 4000.0, which is shown through formatFileSize(4000).
            var totalSize = 0.0
            for (file in files) {
                totalSize += file.length()
            }
            tvTotalSize.text = DisplayUtils.formatFileSize(totalSize.toLong())

            dialog.window!!.setWindowAnimations(R.style.CommonDialogAnim)

            dialog.show()
        }
    }

    override fun initViews(view: View) {
        super.initViews(view)

        // Range changes reported by the selection helper are applied to the adapter, which marks
        // the items from first to last as selected or unselected.
        selectionHelper.setSelectionCallback(object :
            SelectionManager.SelectionCallback {
            override fun onSelectChanged(first: Int, last: Int, selected: Boolean) {
                mAdapter.selectRange(first, last, selected)
            }
        })

        // As an item touch listener, the selection helper gets to see touch events on the list
        // before the item views do.
        requireView().findViewById<RecyclerView>(R.id.recyclerview).addOnItemTouchListener(selectionHelper)

        // The adapter starts from the current videos value, which may still be null here, because
        // onDataLoaded later calls setData. The adapter shares the same selection helper.
        mAdapter = FileAdapter(
            requireContext(),
            videos,
            selectionHelper
        )

        requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter = mAdapter
        mAdapter.setViewModel(viewModel)

        // Switches Glide requests by scroll state and hides the soft keyboard while settling
        requireView().findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Glide loads run while the list is idle or dragged, but are paused while it settles
            // after a fling. The keyboard is also hidden at that point. The activity checks skip
            // this work if the listener fires while the fragment has no activity.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {

                if (newState == RecyclerView.SCROLL_STATE_IDLE
                    || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (activity != null) {
                        Glide.with(activity!!).resumeRequests()
                    }
                } else {
                    if (activity != null) {
                        Glide.with(activity!!).pauseRequests()

                        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                        imm?.hideSoftInputFromWindow(
                            requireActivity().window.decorView.windowToken,
                            0
                        )
                    }
                }
            }

        })


        // Every observer is bound to viewLifecycleOwner, so it stops receiving updates when the
        // view is destroyed.
        if (activity != null) {

            // A null value is ignored, so only a real file list opens the dialog.
            viewModel.showInfoFileList.observe(viewLifecycleOwner, Observer<List<File>> { files ->
                if (files != null) {
                    showDetailsDialog(files)
                }
            })

            // START shows the progress dialog. COMPLETED dismisses it and lets the adapter react
            // to the finished delete. FAILED only dismisses it, leaving the adapter unchanged.
            viewModel.deleteState.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                if (it == DELETE_STATE.START) {
                    ensureProgressDialog().show()
                } else if (it == DELETE_STATE.COMPLETED) {
                    ensureProgressDialog().dismiss()

                    mAdapter.onDeleteCompleted()
                } else if (it == DELETE_STATE.FAILED) {
                    ensureProgressDialog().dismiss()
                }
            })

            // LIST uses one span and GRID uses three. A GridLayoutManager is created on the first
            // emission, and later emissions only change spanCount, which keeps the existing
            // manager.
            viewModel.showListMode.observe(viewLifecycleOwner, Observer<Enum<SHOW_MODE>> {
                if (it == SHOW_MODE.LIST) {
                    if (requireView().findViewById<RecyclerView>(R.id.recyclerview)?.layoutManager == null) {
                        requireView().findViewById<RecyclerView>(R.id.recyclerview)?.layoutManager = GridLayoutManager(requireContext(), 1)
                    } else {
                        (requireView().findViewById<RecyclerView>(R.id.recyclerview)?.layoutManager as GridLayoutManager).spanCount = 1
                    }
                } else if (it == SHOW_MODE.GRID) {
                    if (requireView().findViewById<RecyclerView>(R.id.recyclerview)?.layoutManager == null) {
                        requireView().findViewById<RecyclerView>(R.id.recyclerview)?.layoutManager = GridLayoutManager(requireContext(), 3)
                    } else {
                        (requireView().findViewById<RecyclerView>(R.id.recyclerview)?.layoutManager as GridLayoutManager).spanCount = 3
                    }
                }
                // Rows and cells are different item layouts, so every row is bound again.
                mAdapter.notifyDataSetChanged()

                // findFirstVisibleItemPosition returns -1 when nothing is visible, and then no
                // scroll is made. Otherwise the list scrolls back to the first visible item.
                if ((requireView().findViewById<RecyclerView>(R.id.recyclerview)?.layoutManager as GridLayoutManager).findFirstVisibleItemPosition() >= 0) {
                    requireView().findViewById<RecyclerView>(R.id.recyclerview).scrollToPosition(
                        (requireView().findViewById<RecyclerView>(R.id.recyclerview)?.layoutManager as GridLayoutManager).findFirstVisibleItemPosition()
                    )
                }
            })

            // Each text change is passed to the adapter's Filter, which narrows the shown items.
            viewModel.filterDataText.observe(viewLifecycleOwner, Observer<String> {
                mAdapter.filter.filter(it)
            })

            // The adapter's choose mode follows the edit flag. Leaving edit mode also clears the
            // selection, so no stale selection remains for the next session.
            viewModel.isEditMode.observe(viewLifecycleOwner, Observer<Boolean> { mode ->
                mAdapter.setChooseMode(mode)

                if (!mode) {
                    mAdapter.clearSelection()
                }
            })

            // Both true and false act, so the adapter's selection follows every change of the
            // select-all flag.
            viewModel.isChooseAll.observe(viewLifecycleOwner, Observer<Boolean> { isChooseAll ->

                if (isChooseAll) {
                    mAdapter.selectAll()
                } else {
                    mAdapter.unselectAll()
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Creates the fragment with options-menu participation enabled before it is attached.
         */
        fun newInstance(): MainListFragmentBase {
            val fragment = VideoListFragment()
            fragment.setHasOptionsMenu(true)
            return fragment
        }
    }
}
