/*
 * Keeps a selection of video files for an edit mode, deletes files and their .jpg thumbnails off
 * the main thread, and forwards loaded or chosen files to mView. Selection changes are followed by
 * mView.updateChosenSize, and returning to normal mode drops the selection. Each delete runs on
 * the io scheduler, its result is handled on the main thread, and a successful delete chains a
 * delete of the thumbnail.
 */
package xyz.vellevia.wechatvideomanager.presenters

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import java.io.File

import xyz.vellevia.wechatvideomanager.contracts.VideoListPresenter
import xyz.vellevia.wechatvideomanager.contracts.VideoListView
import xyz.vellevia.wechatvideomanager.callbacks.DeleteCallback
import xyz.vellevia.wechatvideomanager.repos.MainRepo

class DeleteFilePresenter(private val mView: VideoListPresenter) : VideoListView {

    companion object {

        private const val MODE_NORMAL = 0

        private const val MODE_EDIT = 1

        fun getNormalMode() = MODE_NORMAL

        fun getEditMode() = MODE_EDIT

    }

    private val mainRepo: MainRepo = MainRepo()

    /**
     * Only switchMode assigns this; exitEditMode reaches it through switchMode with MODE_NORMAL.
     */
    override var mode: Int = MODE_NORMAL
        private set

    private val selectedFiles = mutableListOf<File>()

    /**
     * Runs after mainRepo, mode and selectedFiles are set, so mView may call back into this object
     * from onResult.
     */
    init {
        mView.onResult(this)
    }

    override fun attach() {
    }

    override fun detach() {
    }

    override fun switchMode(mode: Int) {
        this.mode = mode
        // Leaving edit mode empties the selection, while entering it keeps what is already
        // selected.
        if (mode == MODE_NORMAL) {
            selectedFiles.clear()
        }
        mView.onModeChanged(mode)
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions and removals.
     */
    override val selectedItems: List<File> get() = selectedFiles

    override fun addItem(file: File) {
        // Duplicates are kept: adding a file twice stores it twice, and removeItem drops only the
        // first match.
        this.selectedFiles.add(file)
        mView.updateChosenSize()
    }

    override fun removeItem(file: File) {
        this.selectedFiles.remove(file)
        mView.updateChosenSize()
    }

    override fun deleteEditPreparedList(listener: DeleteCallback) {
        // An empty selection returns without calling listener. Deletes start with reportResult
        // false and run asynchronously, so the single onDeleteSuccess fires once they are started,
        // not once they finish.
        if (!selectedFiles.isNullOrEmpty()) {
            selectedFiles.forEach {
                if (it.exists() && it.isFile) {
                    deleteFile(it.path, listener, false)
                }
            }
            listener.onDeleteSuccess()
        }
    }

    /**
     * Loads the video list and hands it to mView.
     */
    override fun loadVideos() {
        // MainScope uses the main dispatcher while getVideoFileList scans on IO, so showVideos
        // runs on the main thread.
        MainScope().launch { mView.showVideos(mainRepo.getVideoFileList()) }
    }

    override fun exitEditMode() {
        switchMode(MODE_NORMAL)
    }

    override fun clearSelection() {
        selectedFiles.clear()
        mView.updateChosenSize()
    }

    override fun chooseAll() {
        selectedFiles.clear()
        mView.selectAll()
    }

    override fun showDetails(fileList: List<File>) {
        mView.showFileDetails(fileList)
    }

    /**
     * Deletes the file at path, then the .jpg beside it. With reportResult true, listener gets one
     * success or failure call for this file. A path that is not an existing regular file does
     * nothing.
     */
    override fun deleteFile(path: String, listener: DeleteCallback, reportResult: Boolean) {
        var file = File(path)
        if (file.exists() && file.isFile) {
            Observable.create(DeleteFileEmitter(file))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { deleteSuccessful ->
                        if (deleteSuccessful) {
                            // After a successful delete, the thumbnail path replaces the text
                            // after the last dot, so /x/clip.mp4 becomes /x/clip.jpg.
                            if (reportResult) {
                                listener.onDeleteSuccess()
                            }
                            // also delete the thumbnail stored next to the video
                            return@flatMap createDeleteObservable(path.substring(0, path.lastIndexOf(".")).plus(".jpg"), null)
                        } else {
                            if (reportResult) {
                                listener.onDeleteFailure()
                            }
                            // A failed delete ends the chain with false and leaves the thumbnail
                            // alone.
                            return@flatMap Observable.just(false)
                        }
                    }
                    .subscribe(NonNullConsumer())
        }
    }

    /**
     * Emits the result of one File.delete call and never calls onComplete.
     */
    private class DeleteFileEmitter(private val file: File) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) = emitter.onNext(
                this.file.delete()
        )
    }

    fun createDeleteObservable(path: String, callback: DeleteCallback?): Observable<Boolean> {
        val file = File(path)
        // A path that is not an existing regular file gives false without touching the disk.
        return if (file.exists() && file.isFile) {
            Observable.create(DeleteFileEmitter(file))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        } else {
            Observable.just(false)
        }
    }

    /**
     * Drops each result after asserting it is non-null; a null value throws inside subscribe.
     */
    private class NonNullConsumer : Consumer<Boolean> {
        override fun accept(value: Boolean?) {
            value!!
        }
    }
}
