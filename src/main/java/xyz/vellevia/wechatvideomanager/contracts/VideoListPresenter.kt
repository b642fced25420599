package xyz.vellevia.wechatvideomanager.contracts

import java.io.File
import xyz.vellevia.wechatvideomanager.base.ResultCallback

interface VideoListPresenter : ResultCallback<VideoListView?> {
  fun loadVideos()
  /**
   * Unlike showItems, the list here may contain null entries.
   */
  fun updateItems(items: List<File?>)
  fun deleteItem(position: Int)
  fun refresh()
}
