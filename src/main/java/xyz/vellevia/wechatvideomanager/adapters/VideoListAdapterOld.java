/*
 * Shows video files in a RecyclerView as swipeable list or grid cards, filters them by
 * modification date, and tracks a multi-selection. The full list files and the shown list
 * displayedFiles start as one object; the filter replaces displayedFiles, and removals take a file
 * out of both. Each row's position is written into its views' tags at bind time and read back by
 * the click handlers to index displayedFiles, so rows after a removal must be rebound. Selections
 * are kept as decimal strings and mirrored to the VideoListView listener through addItem and
 * removeItem.
 */
package xyz.vellevia.wechatvideomanager.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import xyz.vellevia.wechat_video_manager.R;
import xyz.vellevia.wechatvideomanager.activities.VideoPlayerActivity;
import xyz.vellevia.wechatvideomanager.callbacks.DeleteCallback;
import xyz.vellevia.wechatvideomanager.selection.SelectionManager;
import xyz.vellevia.wechatvideomanager.presenters.DeleteFilePresenter;
import xyz.vellevia.wechatvideomanager.utils.DisplayUtils;
import xyz.vellevia.wechatvideomanager.utils.SharePreferenceUtils;
import xyz.vellevia.wechatvideomanager.contracts.VideoListView;

public class VideoListAdapterOld extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Ordinals serve as view types: LIST is 0 and GRID is 1.
     */
    enum SHOW_MODE {
        LIST, GRID
    }

    private Context context;
    private View.OnLongClickListener longClickListener;
    /**
     * Source list the filter scans; the same object as displayedFiles until a non-empty query is
     * applied.
     */
    private List<File> files;
    /**
     * List the adapter shows, and the index space for every position tag and selected entry.
     */
    private List<File> displayedFiles;
    /**
     * Decides only checkbox visibility at bind time; tap handling asks listener.getMode() instead,
     * so the caller must keep the two in step.
     */
    private int selectionMode = DeleteFilePresenter.Companion.getNormalMode();
    /**
     * Indexes into displayedFiles held as strings such as "3"; contains and remove compare by
     * value, so an entry is found only in this plain decimal form.
     */
    private List<String> selectedPositions = new ArrayList<>();
    private VideoListView listener;
    /**
     * Told of each long-pressed position after the selection has been updated.
     */
    private SelectionManager pressHandler;
    /**
     * 0 shows list rows; any other value shows grid cells.
     */
    private int viewMode = 0;

    public VideoListAdapterOld(Context context, List<File> files, int viewMode, SelectionManager handler) {
        this.context = context;
        this.files = files;
        this.displayedFiles = files;
        this.viewMode = viewMode;
        this.pressHandler = handler;
    }

    /**
     * Confirms a single delete. Ticking the box stores false under key_need_show_delete_tips,
     * which the delete buttons read with a default of true, so later deletes skip this dialog.
     */
    private void showDeleteTipsDialog(final int position) {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_nomore_delete_tips, null);
        final CheckBox checkBox = dialogView.findViewById(R.id.cb_no_more_delete_tips);
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete_tips_title)
                .setView(dialogView)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkBox.isChecked()) {
                            SharePreferenceUtils.put("key_need_show_delete_tips", false);
                        }
                        deleteFile(position);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    @Override
    public Filter getFilter() {
        // A new Filter per call; the platform Filter runs performFiltering off the UI thread and
        // publishResults on it.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<File> result = new ArrayList<>();
                // An empty or null query shows the full list itself, not a copy, so displayedFiles
                // and files become one object again.
                if (TextUtils.isEmpty(charSequence)) {
                    result = files;
                } else {
                    for (File file : files) {
                        // A file matches when the query is a substring of its formatted
                        // modification date, so matching depends on the output format of
                        // DisplayUtils.formatDate.
                        String dateString = DisplayUtils.formatDate(file.lastModified());
                        if (dateString.contains(charSequence)) {
                            result.add(file);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                if (filterResults != null) {
                    // selectedPositions is left as it is, so its entries are now read as indexes
                    // into the new list.
                    displayedFiles = (List<File>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    public void setItemLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Removes one row after a confirmed delete; positions outside the shown list are ignored.
     */
    private void removeItemAt(int position) {
        if (displayedFiles == null) {
            return;
        }

        if (position < 0 || position >= displayedFiles.size()) {
            return;
        }

        // The full list loses the file too, so clearing a filter does not bring it back.
        files.remove(displayedFiles.remove(position));
        notifyItemRemoved(position);

        // Rows after the removed one shift up and still hold old position tags, so they are
        // rebound; e.g. removing position 1 of 5 leaves 4 rows and rebinds positions 1 to 3.
        // Removing the last row needs no rebind.
        if (position != displayedFiles.size()) {
            notifyItemRangeChanged(position, displayedFiles.size() - position);
        }
    }

    public void setViewMode(int mode) {
        // Rebinding everything lets getItemViewType pick the new holder type.
        this.viewMode = mode;
        notifyDataSetChanged();
    }

    public List<File> getFiles() {
        // Returns the shown list itself, not a copy.
        return displayedFiles;
    }

    public void deleteSelected() {
        if (selectedPositions != null && selectedPositions.size() > 0) {
            // Sort numerically so removing from the end keeps the remaining indexes valid
            Collections.sort(selectedPositions, new Comparator<String>() {
                @Override
                public int compare(String first, String second) {
                    return Integer.valueOf(first).compareTo(Integer.valueOf(second));
                }
            });
            // E.g. selections "9", "2", "10" sort to 2, 9, 10 and are removed as 10, 9, then 2.
            for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                String item = selectedPositions.get(i);
                // parseInt yields an int, so this calls List.remove(int index) rather than
                // remove(Object); the full list loses the file too.
                files.remove(displayedFiles.remove(Integer.parseInt(item)));
                // Each removal is reported at the index it had at that step, which stays correct
                // because higher indexes go first.
                notifyItemRemoved(Integer.parseInt(item));
            }

            selectedPositions.clear();
        }
    }

    private void deselectRange(int start, int end) {
        // Inclusive of both ends; positions not currently selected are skipped by deselectItem.
        for (int i = start; i <= end; i++) {
            deselectItem(i + "");
        }
    }

    public void setSelectionMode(int mode) {
        this.selectionMode = mode;
        // Leaving selection mode drops every selection without calling listener.removeItem for each
        // one.
        if (mode == DeleteFilePresenter.Companion.getNormalMode()) {
            selectedPositions.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so the holder type follows viewMode.
        if (viewType == SHOW_MODE.LIST.ordinal()) {
            View layout = LayoutInflater.from(context).inflate(R.layout.layout_list_item_video, null);
            return new ListViewHolder(layout);
        } else {
            View layout = LayoutInflater.from(context).inflate(R.layout.layout_grid_item_video, null);
            return new GridViewHolder(layout);
        }
    }

    public void selectAll() {
        // Clearing first keeps each position from being added twice; the listener gets no
        // removeItem for the earlier selections.
        selectedPositions.clear();
        // Every displayed position becomes selected, and each file is passed to
        // listener.addItem.
        for (int i = 0; i < displayedFiles.size(); i++) {
            selectedPositions.add(i + "");
            listener.addItem(displayedFiles.get(i));
        }
        notifyDataSetChanged();
    }

    /**
     * Two animators grow the view from 85% to full size on each axis; the caller sets their
     * duration and starts them.
     */
    private Animator[] createScaleAnimators(View view) {
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", new float[]{0.85f, 1f});
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", new float[]{0.85f, 1f});
        return new ObjectAnimator[]{scaleXAnimator, scaleYAnimator};
    }

    @Override
    public int getItemCount() {
        // Zero when no list was given.
        return displayedFiles == null ? 0 : displayedFiles.size();
    }

    /**
     * A file already gone from disk, or one with an empty path, is skipped and the listener is not
     * called.
     */
    private void deleteFile(int position) {
        File file = displayedFiles.get(position);
        if (file.exists()) {
            String filePath = file.getPath();
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            // The row is removed only on onDeleteSuccess, using the position captured when the delete
            // began; onDeleteFailure leaves the list unchanged.
            listener.deleteFile(filePath, new DeleteCallback() {
                @Override
                public void onDeleteSuccess() {
                    removeItemAt(position);
                }

                @Override
                public void onDeleteFailure() {
                }
            },true);
        }
    }

    public void setListener(VideoListView listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Any viewMode other than 0 is grid, matching the check in onBindViewHolder.
        if (viewMode == 0) {
            return SHOW_MODE.LIST.ordinal();
        }
        return SHOW_MODE.GRID.ordinal();
    }

    /**
     * Full list row with thumbnail, name, size, date, checkbox and a swipe-out panel.
     */
    class ListViewHolder extends RecyclerView.ViewHolder {
        private CardView rootCard;
        private RelativeLayout thumbLayout;
        private ImageView thumbnail;
        private TextView nameView;
        private SwipeLayout swipeLayout;
        private LinearLayout infoLayout;
        private LinearLayout deleteLayout;
        private CardView contentCard;
        private TextView sizeView;
        private TextView dateView;
        private CheckBox checkBox;

        public ListViewHolder(View itemView) {
            super(itemView);
            rootCard = itemView.findViewById(R.id.root_card);
            thumbLayout = itemView.findViewById(R.id.layout_thumb);
            thumbnail = itemView.findViewById(R.id.iv_thumb);
            nameView = itemView.findViewById(R.id.tv_name);
            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            infoLayout = itemView.findViewById(R.id.layout_info);
            deleteLayout = itemView.findViewById(R.id.layout_del);
            contentCard = itemView.findViewById(R.id.layout_content);
            sizeView = itemView.findViewById(R.id.tv_file_size);
            dateView = itemView.findViewById(R.id.tv_file_modified_date);
            checkBox = itemView.findViewById(R.id.cb_choosed);

            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            // Dragging from the left edge pulls out bottom_wrapper beside the card.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, itemView.findViewById(R.id.bottom_wrapper));

            contentCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the tag set in onBindViewHolder, not from the
                    // holder's adapter position.
                    final int position = (int) v.getTag();
                    // Only the two mode values are handled; any other mode does nothing on tap.
                    if (listener.getMode() == DeleteFilePresenter.Companion.getNormalMode()) {
                        Intent intent = new Intent(context, VideoPlayerActivity.class);
                        intent.putExtra(VideoPlayerActivity.Companion.getDataPathKey(), displayedFiles.get(position).getPath());

                        int w = rootCard.getWidth();
                        int h = rootCard.getHeight();
                        // The player screen scales up from the card's own bounds.
                        ActivityOptions options = ActivityOptions.makeScaleUpAnimation(rootCard, 0, 0, w, h);

                        context.startActivity(intent, options.toBundle());
                    } else if (listener.getMode() == DeleteFilePresenter.Companion.getEditMode()) {
                        // In edit mode a tap toggles this row's selection.
                        if (selectedPositions.contains(position + "")) {
                            deselectItem(position + "");
                        } else {
                            selectItem(position + "");
                        }
                    }
                }
            });

            // Tapping the thumbnail shows the file's details instead of playing it.
            thumbLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    File file = displayedFiles.get(position);
                    showFileDetails(file);
                }
            });

            contentCard.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = (int) v.getTag();
                    if (listener.getMode() == DeleteFilePresenter.Companion.getEditMode()) {
                        // An already-selected row is left alone here, because selectItem would
                        // send the listener removeItem and then addItem.
                        if (!selectedPositions.contains(position + "")) {
                            selectItem(position + "");
                        }
                    } else {
                        selectItem(position + "");
                    }
                    // Runs after the selection changes; longClickListener must have been set, or
                    // this call throws a NullPointerException.
                    pressHandler.handlePress(position);
                    longClickListener.onLongClick(v);
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });

            infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    File file = displayedFiles.get(position);
                    showFileDetails(file);
                }
            });

            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    // Defaults to true, so the confirmation dialog shows until the user ticks its
                    // checkbox.
                    if (SharePreferenceUtils.get("key_need_show_delete_tips", true)) {
                        showDeleteTipsDialog(position);
                    } else {
                        deleteFile(position);
                    }
                }
            });

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    // The checkbox has already toggled when this runs, so its new state says which
                    // way to go.
                    if (((CheckBox) v).isChecked()) {
                        selectItem(position + "");
                    } else {
                        deselectItem(position + "");
                    }
                }
            });
        }
    }

    /**
     * Same actions as the list holder except the thumbnail tap. Name, size and date are not
     * bound.
     */
    class GridViewHolder extends RecyclerView.ViewHolder {
        private CardView rootCard;
        private ImageView thumbnail;
        private SwipeLayout swipeLayout;
        private LinearLayout infoLayout;
        private LinearLayout deleteLayout;
        private CardView contentCard;
        private CheckBox checkBox;

        public GridViewHolder(View itemView) {
            super(itemView);
            rootCard = itemView.findViewById(R.id.root_card);
            thumbnail = itemView.findViewById(R.id.iv_thumb);
            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            infoLayout = itemView.findViewById(R.id.layout_info);
            deleteLayout = itemView.findViewById(R.id.layout_del);
            contentCard = itemView.findViewById(R.id.layout_content);
            checkBox = itemView.findViewById(R.id.cb_choosed);

            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, itemView.findViewById(R.id.bottom_wrapper));

            contentCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    if (listener.getMode() == DeleteFilePresenter.Companion.getNormalMode()) {
                        Intent intent = new Intent(context, VideoPlayerActivity.class);
                        intent.putExtra(VideoPlayerActivity.Companion.getDataPathKey(), displayedFiles.get(position).getPath());

                        int w = rootCard.getWidth();
                        int h = rootCard.getHeight();
                        ActivityOptions options = ActivityOptions.makeScaleUpAnimation(rootCard, 0, 0, w, h);

                        context.startActivity(intent, options.toBundle());
                    } else if (listener.getMode() == DeleteFilePresenter.Companion.getEditMode()) {
                        if (selectedPositions.contains(position + "")) {
                            deselectItem(position + "");
                        } else {
                            selectItem(position + "");
                        }
                    }
                }
            });

            contentCard.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = (int) v.getTag();
                    if (listener.getMode() == DeleteFilePresenter.Companion.getEditMode()) {
                        if (!selectedPositions.contains(position + "")) {
                            selectItem(position + "");
                        }
                    } else {
                        selectItem(position + "");
                    }
                    // Same order and precondition as the list row: selection first, then
                    // handlePress, then the long-click listener.
                    pressHandler.handlePress(position);
                    longClickListener.onLongClick(v);
                    return false;
                }
            });

            infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    File file = displayedFiles.get(position);
                    showFileDetails(file);
                }
            });

            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    if (SharePreferenceUtils.get("key_need_show_delete_tips", true)) {
                        showDeleteTipsDialog(position);
                    } else {
                        deleteFile(position);
                    }
                }
            });

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    if (((CheckBox) v).isChecked()) {
                        selectItem(position + "");
                    } else {
                        deselectItem(position + "");
                    }
                }
            });
        }
    }

    private void showFileDetails(File file) {
        List<File> detailsFiles = new ArrayList<File>();
        detailsFiles.add(file);
        // listener.showDetails takes a list, so the single file is wrapped in one.
        listener.showDetails(detailsFiles);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        File file = displayedFiles.get(position);
        String path = file.getPath();
        // Both branches write the same position into each clickable view's tag so the handlers can
        // look up the file later.
        if (viewMode == SHOW_MODE.LIST.ordinal()) {
            ListViewHolder holder = (ListViewHolder) viewHolder;
            // Each bind replays a 120 ms linear grow from 85% to full size.
            Animator[] animators = createScaleAnimators(holder.itemView);
            for (Animator animator : animators) {
                animator.setDuration(120).start();
                animator.setInterpolator(new LinearInterpolator());
            }
            // The placeholder shows until Glide has loaded the thumbnail from the video file.
            Glide.with(context).load(new File(path))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_place_holder)
                    .into(holder.thumbnail);

            String fileName = file.getName();
            holder.nameView.setText(fileName);
            holder.contentCard.setTag(position);
            holder.infoLayout.setTag(position);
            holder.deleteLayout.setTag(position);
            holder.thumbLayout.setTag(position);

            String size = DisplayUtils.formatFileSize(file.length());
            holder.sizeView.setText(size);

            String date = DisplayUtils.formatDate(file.lastModified());
            holder.dateView.setText(date);

            holder.checkBox.setTag(position);
            // Checkbox visibility follows the adapter's selectionMode field, and its tick follows
            // selectedPositions.
            if (selectionMode == DeleteFilePresenter.Companion.getEditMode()) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            holder.checkBox.setChecked(selectedPositions.contains(position + ""));
        } else {
            // Grid cells bind only the thumbnail, the tags and the checkbox.
            GridViewHolder holder = (GridViewHolder) viewHolder;
            Animator[] animators = createScaleAnimators(holder.itemView);
            for (Animator animator : animators) {
                animator.setDuration(120).start();
                animator.setInterpolator(new LinearInterpolator());
            }
            Glide.with(context).load(new File(path))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_place_holder)
                    .into(holder.thumbnail);

            holder.contentCard.setTag(position);
            holder.infoLayout.setTag(position);
            holder.deleteLayout.setTag(position);

            holder.checkBox.setTag(position);
            if (selectionMode == DeleteFilePresenter.Companion.getEditMode()) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            holder.checkBox.setChecked(selectedPositions.contains(position + ""));
        }
    }

    public void updateSelectionRange(int start, int end, boolean select) {
        // A range past either end of the shown list is ignored as a whole; start greater than end
        // changes nothing because the loops do not run.
        if (start < 0 || end >= displayedFiles.size()) {
            return;
        }

        if (select) {    // 框选选中
            // E.g. start 2, end 4 selects positions 2, 3 and 4, each through selectItem.
            selectRange(start, end);
        } else {      // 框选去掉选中
            deselectRange(start, end);
        }
    }

    /**
     * Selecting a position that is already selected still leaves one entry, but the listener then
     * receives removeItem followed by addItem for that file.
     */
    private void selectItem(String position) {
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
            File file = displayedFiles.get(Integer.parseInt(position));
            if (file != null) {
                listener.removeItem(file);
            }
        }
        // Added after any removal above, so the position appears only once in the list.
        selectedPositions.add(position);
        File file = displayedFiles.get(Integer.parseInt(position));
        listener.addItem(file);
        // Rebinds just this row so its checkbox shows the tick.
        notifyItemRangeChanged(Integer.parseInt(position), 1);
    }

    private void selectRange(int start, int end) {
        // Inclusive; every position goes through selectItem, so positions already selected notify
        // the listener again.
        for (int i = start; i <= end; i++) {
            selectItem(i + "");
        }
    }

    // 从Adapter和父Activity中去除该item的记录
    private void deselectItem(String position) {
        // Does nothing for an unselected position; remove with a String argument removes by value,
        // not by index.
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
            listener.removeItem(displayedFiles.get(Integer.parseInt(position)));
            // Clearing the last selection switches the listener to normal mode; the adapter's own
            // selectionMode field is not changed here.
            if (selectedPositions.size() == 0) {
                listener.switchMode(DeleteFilePresenter.Companion.getNormalMode());
            }
            notifyItemRangeChanged(Integer.parseInt(position), 1);
        }
    }
}
