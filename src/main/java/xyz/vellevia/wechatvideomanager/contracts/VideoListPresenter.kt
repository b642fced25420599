/*
 * Presenter contract for the video list: it gets a possibly null VideoListView through onResult
 * and drives selection, details, mode and display.
 */
package xyz.vellevia.wechatvideomanager.contracts

import java.io.File
import xyz.vellevia.wechatvideomanager.base.ResultCallback

interface VideoListPresenter : ResultCallback<VideoListView?> {
  fun selectAll()
  fun showFileDetails(files: List<File>)
  fun onModeChanged(mode: Int)
  fun updateChosenSize()
  fun showVideos(files: List<File>)
}
