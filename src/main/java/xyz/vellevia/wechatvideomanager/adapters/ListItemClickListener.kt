/*
 * Handles a tap on a list row the same way the grid listener handles a cell, but through
 * ListAdapterCallbacks. In edit mode it toggles selection of the tagged position; otherwise it
 * starts PlayerActivity for that filterData entry.
 */
package xyz.vellevia.wechatvideomanager.adapters

import android.view.View
import androidx.cardview.widget.CardView
import xyz.vellevia.wechat_video_manager.R
import xyz.vellevia.wechatvideomanager.activities.PlayerActivity

class ListItemClickListener(
  private val itemView: View, private val callbacks: FileAdapter.ListAdapterCallbacks
) : View.OnClickListener {
  override fun onClick(view: View) {
    // A non-Int tag makes this cast throw.
    val tag = view.tag as Int
    if (isEditMode(callbacks.adapter)) {
      if (getSelectedPositions(callbacks.adapter).contains(tag)) {
        callbacks.adapter.deselectItem(tag)
      } else {
        callbacks.adapter.selectItem(tag)
      }
    } else {
      if (callbacks.adapter.filterData != null) {
        PlayerActivity.start(
          itemView.context, callbacks.adapter.filterData!![tag].path, itemView.findViewById<CardView>(R.id.root_card)
        )
      }
    }
  }
}
