/*
 * Holds the state of a video file list screen as LiveData and runs the loading and deletion work
 * in viewModelScope. loadVideoFileList sets LOADING, then stores the repo's list and reports
 * SUCCESS or ERROR. Both delete entry points move deleteState to START and then to COMPLETED or
 * FAILED on the main thread, while the private suspend helpers do the file work on the IO
 * dispatcher. Bulk deletion reads editPreparedFileList, so that list must be filled before
 * deleteEditPreparedList is called.
 */
package xyz.vellevia.wechatvideomanager.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.vellevia.wechatvideomanager.repos.MainRepo

class MainViewModel : ViewModel() {

    private val repo: MainRepo = MainRepo()

    /**
     * Created with no value, so observers receive nothing until the first successful load.
     */
    val videoFileList: MutableLiveData<MutableList<File>> by lazy { MutableLiveData() }
    val loadState: MutableLiveData<LOAD_STATE> by lazy { MutableLiveData(LOAD_STATE.NONE) }
    val showListMode: MutableLiveData<SHOW_MODE> by lazy { MutableLiveData(SHOW_MODE.LIST) }
    val showInfoFileList: MutableLiveData<List<File>> by lazy { MutableLiveData() }
    val deleteState: MutableLiveData<DELETE_STATE> by lazy { MutableLiveData() }
    val filterDataText: MutableLiveData<String> by lazy { MutableLiveData() }

    val isEditMode: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val editPreparedFileList: MutableLiveData<MutableList<File>> by lazy { MutableLiveData() }
    val isChooseAll: MutableLiveData<Boolean> by lazy { MutableLiveData() }

    enum class LOAD_STATE {
        NONE,
        LOADING,
        SUCCESS,
        ERROR,
        NO_PERMISSION
    }

    enum class SHOW_MODE {
        LIST,
        GRID
    }

    enum class DELETE_STATE {
        START,
        DOING,
        COMPLETED,
        FAILED
    }

    /**
     * Only a thrown exception leads to FAILED. A file that is absent, or a File.delete call that
     * returns false, still ends in COMPLETED.
     */
    fun deleteVideoFile(path: String) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                deleteState.value = DELETE_STATE.START
                suspendDeleteVideoFile(path)
                deleteState.value = DELETE_STATE.COMPLETED
            } catch (e: Exception) {
                deleteState.value = DELETE_STATE.FAILED
            }
        }
    }

    fun deleteEditPreparedList() {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                deleteState.value = DELETE_STATE.START
                suspendDeleteEditPreparedList()
                deleteState.value = DELETE_STATE.COMPLETED
            } catch (e: Exception) {
                deleteState.value = DELETE_STATE.FAILED
            }
        }
    }

    fun loadVideoFileList() {
        // This is set before the launch so that observers see LOADING at once, before the
        // coroutine starts.
        loadState.value = LOAD_STATE.LOADING

        viewModelScope.launch(Dispatchers.Main) {
            try {
                videoFileList.value = repo.getVideoFileList()
                loadState.value = LOAD_STATE.SUCCESS
            } catch (e: Exception) {
                // Any exception from the repo call leaves videoFileList at its previous value.
                loadState.value = LOAD_STATE.ERROR
            }
        }
    }

    private suspend fun suspendDeleteVideoFile(path: String) {
        withContext(Dispatchers.IO) {

            // delete the video and its preview image, which shares the path with a .jpg extension
            val f = File(path)

            // A missing path or a directory path returns without throwing.
            if (f.exists() && f.isFile) {
                f.delete()

                // Cuts at the last dot in the whole path, e.g. "/v/clip.mp4" becomes
                // "/v/clip.jpg". A path with no dot throws here after the video is already
                // deleted.
                val previewImgPath =
                    StringBuilder().append(path.substring(0, path.lastIndexOf(".", ignoreCase = false)))
                        .append(".jpg").toString()
                val previewFile = File(previewImgPath)
                if (previewFile.exists() && previewFile.isFile) {
                    previewFile.delete()
                }
            }
        }
    }

    private suspend fun suspendDeleteEditPreparedList() {
        withContext(Dispatchers.IO) {
            // A null or empty list deletes nothing, and the caller still reports COMPLETED.
            editPreparedFileList.value?.let {
                if (it.isEmpty()) {
                    return@withContext
                }

                // Files are deleted one at a time in list order. If a file throws, for example
                // because its path has no dot, the later files are skipped and the error reaches
                // the caller's catch.
                it.forEach {
                    suspendDeleteVideoFile(it.path)
                }
            }
        }
    }
}
