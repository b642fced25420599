/*
 * Base for list fragments that load the video list from an activity-scoped MainViewModel.
 * onViewCreated sets up views and then observes the view model. Each onResume checks storage
 * access and triggers loading. The resulting file list and load state are routed into empty open
 * hooks that subclasses override to update the screen.
 */
package xyz.vellevia.wechatvideomanager.fragments

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer
import java.io.File
import xyz.vellevia.wechat_video_manager.R
import xyz.vellevia.wechatvideomanager.base.BaseFragment
import xyz.vellevia.wechatvideomanager.selection.SelectionManager
import xyz.vellevia.wechatvideomanager.viewmodels.MainViewModel

open class MainListFragmentBase: BaseFragment() {
  /**
   * Scoped to the activity, so fragments in the same activity share one list and load state.
   */
  protected val viewModel: MainViewModel by activityViewModels()
  protected val selectionHelper = SelectionManager()
  /**
   * Stays null until the first non-empty list arrives; an empty list leaves the previous value
   * untouched.
   */
  protected var videos: List<File>? = null
  private var viewCache: HashMap<Int, View>? = null

  override fun onResume() {
    super.onResume()
    // Runs on every resume, so coming back after granting access reloads the list.
    checkPermissionAndLoad()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Views are set up before observers are added, so every hook finds them ready.
    initViews(view)
    observeViewModel()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    clearViewCache()
  }

  override fun clearViewCache() {
    viewCache?.clear()
  }

  open fun initViews(view: View) {}

  open fun observeViewModel() {
    // Bound to viewLifecycleOwner, so updates stop when the view is destroyed; this needs the view
    // to exist already.
    viewModel.videoFileList.observe(viewLifecycleOwner,
      Observer<List<File>> { files ->
        if (files.isEmpty()) {
          // An empty list goes to onEmpty instead of onDataLoaded, and videos is not replaced.
          onEmpty()
          return@Observer
        }
        videos = files
        onDataLoaded()
      })
    // Only LOADING, ERROR and NO_PERMISSION reach a hook; other states are ignored.
    viewModel.loadState.observe(viewLifecycleOwner,
      Observer<MainViewModel.LOAD_STATE?> { state ->
        when(state) {
          MainViewModel.LOAD_STATE.LOADING -> onLoading()
          MainViewModel.LOAD_STATE.ERROR -> onError()
          MainViewModel.LOAD_STATE.NO_PERMISSION -> onNoPermission()
          else -> {}
        }
      })
  }

  // Loads the video list once storage access is granted, asking for it if needed
  fun checkPermissionAndLoad() {
    // If this first call returns true, loading starts at once. Otherwise both storage permissions
    // are passed on and the result flag decides; once refused they are not asked for again, and
    // the no-permission tip leads to the app's settings.
    val rxPermissions = RxPermissions(requireActivity())
    // Only the read permission is checked here, though both are requested below.
    if (rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
      viewModel.loadVideoFileList()
    } else if (viewModel.loadState.value != MainViewModel.LOAD_STATE.NO_PERMISSION) {
      rxPermissions
        .request(
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        .subscribe(Consumer<Boolean> { granted ->
          if (granted) {
            viewModel.loadVideoFileList()
            return@Consumer
          }
          Toast.makeText(requireActivity(), R.string.permission_not_granted, Toast.LENGTH_LONG).show()
          // Setting this state also fires onNoPermission through the loadState observer.
          viewModel.loadState.value = MainViewModel.LOAD_STATE.NO_PERMISSION
        })
    }
  }

  open fun onLoading() {}

  open fun onError() {}

  open fun onEmpty() {}

  open fun onDataLoaded() {}

  open fun onNoPermission() {}
}
