package xyz.vellevia.wechatvideomanager.contracts

import java.io.File
import xyz.vellevia.wechatvideomanager.base.LifecycleCallbacks
import xyz.vellevia.wechatvideomanager.callbacks.DeleteCallback

interface VideoListView: LifecycleCallbacks {
    fun showItems(items: List<File>)
    fun playVideo(path: String, callback: DeleteCallback, isForceAutoPlay: Boolean)
    fun addItem(file: File)
    fun removeItem(file: File)
    fun showEmptyView()
    fun notifyDataChanged()
    fun selectItem(position: Int)
    fun finishSelection()
    val selectedItems: List<File>
    val selectedCount: Int
    /**
     * Completion is reported through the DeleteCallback, not a return value.
     */
    fun deleteEditPreperedLists(deleteCallback: DeleteCallback)
    fun showDeleteDialog()
}
