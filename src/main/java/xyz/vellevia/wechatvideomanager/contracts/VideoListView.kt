/*
 * Contract for the video list screen. It adds attach and detach, item add and remove, selection
 * and edit-mode control, and mode switching. It also exposes the selected files and the current
 * mode, and deletes files while reporting through DeleteCallback.
 */
package xyz.vellevia.wechatvideomanager.contracts

import java.io.File
import xyz.vellevia.wechatvideomanager.base.LifecycleCallbacks
import xyz.vellevia.wechatvideomanager.callbacks.DeleteCallback

interface VideoListView: LifecycleCallbacks {
    fun showDetails(fileList: List<File>)
    fun deleteFile(path: String, listener: DeleteCallback, reportResult: Boolean)
    fun addItem(file: File)
    fun removeItem(file: File)
    fun clearSelection()
    fun exitEditMode()
    fun switchMode(mode: Int)
    fun chooseAll()
    val selectedItems: List<File>
    val mode: Int
    fun deleteEditPreparedList(listener: DeleteCallback)
    fun loadVideos()
}
