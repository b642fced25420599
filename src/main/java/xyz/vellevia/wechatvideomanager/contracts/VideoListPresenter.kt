package xyz.vellevia.wechatvideomanager.contracts

import java.io.File
import xyz.vellevia.wechatvideomanager.base.ResultCallback

interface VideoListPresenter : ResultCallback<VideoListView?> {
  fun loadVideos()
  fun updateItems(items: List<File>)
  fun deleteItem(position: Int)
  fun refresh()
  fun showVideos(files: List<File>)
}
