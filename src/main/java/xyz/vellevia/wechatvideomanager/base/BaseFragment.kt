/*
 * Fragment base that empties its Int-keyed view map when its view is destroyed; subclasses may
 * override clearViewCache.
 */
package xyz.vellevia.wechatvideomanager.base

import android.view.View
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {
  private var cachedViews: HashMap<Int, View>? = null

  override fun onDestroyView() {
    super.onDestroyView()
    clearViewCache()
  }

  open fun clearViewCache() {
    cachedViews?.clear()
  }
}
