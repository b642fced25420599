/*
 * Keeps two lists: data holds every file given to setData, and filterData holds the rows on
 * screen, either data itself or what the filter kept from it. Each selection position, row tag and
 * click indexes filterData. When filterData is replaced, the selection is emptied. A long press
 * puts the view model in edit mode and hands the row to the SelectionManager, which then drives
 * the drag range. Info and delete taps go to the view model. After a delete, onDeleteCompleted
 * prunes both lists. setViewModel should come first: until then every row uses the list layout,
 * and no selection or tap reaches a model.
 */
package xyz.vellevia.wechatvideomanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.daimajia.swipe.SwipeLayout
import java.io.File
import xyz.vellevia.wechat_video_manager.R
import xyz.vellevia.wechatvideomanager.selection.SelectionManager
import xyz.vellevia.wechatvideomanager.utils.DisplayUtils
import xyz.vellevia.wechatvideomanager.utils.SharePreferenceUtils
import xyz.vellevia.wechatvideomanager.viewmodels.MainViewModel

/**
 * The video list of VideoListFragment: list rows or grid cells as the view model's showListMode
 * says, a swipe-out info and delete menu on each row, a filter on the modified-date text and a
 * selection kept by position in the shown list. Every selection change is written to the view
 * model's editPreparedFileList.
 */
class FileAdapter(
    private val context: Context,
    private var data: List<File>?,
    private val selectionManager: SelectionManager
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * ListViewHolder implements this by returning its enclosing adapter, and passes itself to
     * ListItemClickListener.
     */
    interface ListAdapterCallbacks {
        val adapter: FileAdapter
    }

    /**
     * GridViewHolder implements this the same way for GridItemClickListener.
     */
    interface GridAdapterCallbacks {
        val adapter: FileAdapter
    }

    /**
     * The rows shown: data, or the part of it the filter kept.
     */
    var filterData: List<File>? = data
        private set

    /**
     * Null until setViewModel. While it is null, getItemViewType returns 0, publishSelection
     * writes nothing, and info and delete taps reach no model.
     */
    private var viewModel: MainViewModel? = null

    /**
     * Only shows or hides each row's check box when the row is bound. It is changed through
     * setChooseMode, which rebinds every row.
     */
    internal var chooseMode = false
        private set

    /**
     * Holds indexes into filterData. The set is sorted, so the published list follows screen
     * order: selecting 3 and then 1 publishes filterData[1] and then filterData[3].
     */
    internal val selectedPositions = sortedSetOf<Int>()

    fun setViewModel(viewModel: MainViewModel) {
        this.viewModel = viewModel
    }

    /**
     * New rows drop the selection, since its positions meant the old rows.
     */
    fun setData(list: List<File>, notify: Boolean) {
        // Both lists point at the new list, so any earlier filter result is dropped.
        data = list
        filterData = list
        selectedPositions.clear()
        // The set is empty here, so the view model's list becomes empty.
        publishSelection()
        // With notify false, the caller has to redraw the rows.
        if (notify) notifyDataSetChanged()
    }

    fun setChooseMode(chooseMode: Boolean) {
        this.chooseMode = chooseMode
        notifyDataSetChanged()
    }

    fun selectItem(position: Int) {
        // Adding a position that is already in the set changes nothing, but the row is still
        // rebound and the list republished.
        selectedPositions.add(position)
        notifyItemChanged(position)
        publishSelection()
    }

    fun deselectItem(position: Int) {
        selectedPositions.remove(position)
        notifyItemChanged(position)
        publishSelection()
    }

    /**
     * first..last, both included; positions outside the shown rows are left out.
     */
    fun selectRange(first: Int, last: Int, selected: Boolean) {
        // For example, with 4 rows, selectRange(2, 5, true) adds 2 and 3 and skips 4 and 5. The
        // change notice still names first..last as given.
        for (position in first..last) {
            if (position !in 0 until itemCount) continue
            if (selected) selectedPositions.add(position) else selectedPositions.remove(position)
        }
        notifyItemRangeChanged(first, last - first + 1)
        publishSelection()
    }

    fun selectAll() {
        // Positions already selected stay selected. The set holds no duplicates.
        selectedPositions.addAll(0 until itemCount)
        notifyDataSetChanged()
        publishSelection()
    }

    fun unselectAll() {
        clearSelection()
    }

    fun clearSelection() {
        selectedPositions.clear()
        notifyDataSetChanged()
        publishSelection()
    }

    /**
     * Drops the rows whose files are gone.
     */
    fun onDeleteCompleted() {
        // A file that disappeared for any reason is dropped, not only the one deleted here.
        data = data?.filter { it.exists() }
        filterData = filterData?.filter { it.exists() }
        // The lists are pruned before the selection is cleared. The notifyDataSetChanged inside
        // clearSelection then redraws the shorter list.
        clearSelection()
    }

    private fun publishSelection() {
        // With no list, the view model keeps whatever list it last had.
        val files = filterData ?: return
        viewModel?.editPreparedFileList?.value = selectedPositions.map { files[it] }.toMutableList()
    }

    private fun showDeleteTipsDialog(file: File) {
        // Inflated with no parent; the dialog lays the view out through setView.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_nomore_delete_tips, null)
        val checkBox = view.findViewById<CheckBox>(R.id.cb_no_more_delete_tips)
        AlertDialog.Builder(context)
            .setTitle(R.string.delete_tips_title)
            .setView(view)
            .setPositiveButton(R.string.delete) { _, _ ->
                // The opt-out is kept only when Delete is pressed.
                if (checkBox.isChecked) {
                    // The click handler on the delete layout reads this key with a default of
                    // true. Once it is false, delete taps skip this dialog.
                    SharePreferenceUtils.put("key_need_show_delete_tips", false)
                }
                viewModel?.deleteVideoFile(file.path)
            }
            .setNegativeButton(R.string.cancel, DismissClickListener)
            .create()
            .show()
    }

    /**
     * Each call returns a new Filter. Android runs performFiltering on a worker thread and
     * publishResults on the UI thread.
     */
    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val all = data ?: emptyList()
            val results = FilterResults()
            // Matching is a substring test on the formatDate text in the default locale. For
            // example, "12:3" keeps files modified at 12:30 through 12:39. A null or empty
            // constraint keeps all of data.
            results.values = if (constraint.isNullOrEmpty()) all else all.filter {
                DisplayUtils.formatDate(it.lastModified()).contains(constraint)
            }
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Null results leave filterData null, which makes the row count 0.
            filterData = results?.values as List<File>?
            clearSelection()
        }
    }

    override fun getItemCount(): Int = filterData?.size ?: 0

    /**
     * The type depends on the mode, not on the position. A row keeps its layout until it is
     * rebound after showListMode changes. onCreateViewHolder maps 1 to a grid cell and 0 to a list
     * row.
     */
    override fun getItemViewType(position: Int): Int =
        if (viewModel?.showListMode?.value == MainViewModel.SHOW_MODE.GRID) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == 1) {
            GridViewHolder(inflater.inflate(R.layout.layout_grid_item_video, parent, false))
        } else {
            ListViewHolder(inflater.inflate(R.layout.layout_list_item_video, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because both holder classes extend ItemViewHolder.
        val item = holder as ItemViewHolder
        // This is reached only when getItemCount is above 0, which needs filterData to be
        // non-null.
        val file = filterData!![position]
        Glide.with(context).load(file).placeholder(R.drawable.ic_place_holder).into(item.thumbnail)
        item.nameView.text = file.name
        item.sizeView.text = DisplayUtils.formatFileSize(file.length())
        item.dateView.text = DisplayUtils.formatDate(file.lastModified())
        // The click listeners find their row through these tags.
        item.contentCard.tag = position
        // Listeners are set once per holder in init. They read the position from these tags, so a
        // recycled holder acts on the row it currently shows.
        item.infoLayout.tag = position
        item.deleteLayout.tag = position
        item.checkBox.visibility = if (chooseMode) View.VISIBLE else View.GONE
        // Checked state comes from the position, so a reused holder never keeps the previous row's
        // tick.
        item.checkBox.isChecked = selectedPositions.contains(position)
    }

    open inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val contentCard: CardView = itemView.findViewById(R.id.layout_content)
        val thumbnail: ImageView = itemView.findViewById(R.id.iv_thumb)
        val nameView: TextView = itemView.findViewById(R.id.tv_name)
        val sizeView: TextView = itemView.findViewById(R.id.tv_file_size)
        val dateView: TextView = itemView.findViewById(R.id.tv_file_modified_date)
        val infoLayout: LinearLayout = itemView.findViewById(R.id.layout_info)
        val deleteLayout: LinearLayout = itemView.findViewById(R.id.layout_del)
        val checkBox: CheckBox = itemView.findViewById(R.id.cb_choosed)

        init {
            val swipeLayout = itemView.findViewById<SwipeLayout>(R.id.swipe_layout)
            // Dragging reveals bottom_wrapper, which holds the info and delete layouts, from the
            // left edge.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut)
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, itemView.findViewById(R.id.bottom_wrapper))
            // A tap on the box reaches the row, which toggles the selection.
            checkBox.isClickable = false

            // A long press starts edit mode with this row selected, and starts a drag selection.
            contentCard.setOnLongClickListener { v ->
                val position = v.tag as Int
                // Writes isEditMode only when it is not already true, so a second long press does
                // not set it again.
                if (viewModel?.isEditMode?.value != true) {
                    viewModel?.isEditMode?.value = true
                }
                // The row is selected before handlePress makes it the anchor of the drag range.
                // Returning true consumes the press, so no click follows.
                selectItem(position)
                selectionManager.handlePress(position)
                true
            }
            // The info request always carries a single file, the tapped row's.
            infoLayout.setOnClickListener { v ->
                viewModel?.showInfoFileList?.value = listOf(filterData!![v.tag as Int])
            }
            deleteLayout.setOnClickListener { v ->
                val file = filterData!![v.tag as Int]
                // The dialog is shown until the user opts out in it.
                if (SharePreferenceUtils.get("key_need_show_delete_tips", true)) {
                    showDeleteTipsDialog(file)
                } else {
                    viewModel?.deleteVideoFile(file.path)
                }
            }
        }
    }

    inner class ListViewHolder(itemView: View) : ItemViewHolder(itemView), ListAdapterCallbacks {
        override val adapter: FileAdapter
            get() = this@FileAdapter

        init {
            // The holder passes itself so the listener can reach the adapter through
            // ListAdapterCallbacks.
            contentCard.setOnClickListener(ListItemClickListener(itemView, this))
        }
    }

    inner class GridViewHolder(itemView: View) : ItemViewHolder(itemView), GridAdapterCallbacks {
        override val adapter: FileAdapter
            get() = this@FileAdapter

        init {
            // As with ListViewHolder, but through GridAdapterCallbacks.
            contentCard.setOnClickListener(GridItemClickListener(itemView, this))
        }
    }
}

/**
 * A top-level reader for the internal chooseMode flag.
 */
fun isEditMode(adapter: FileAdapter): Boolean = adapter.chooseMode

/**
 * Returns the adapter's live set, not a copy, so it changes as the selection changes.
 */
fun getSelectedPositions(adapter: FileAdapter): Set<Int> = adapter.selectedPositions
