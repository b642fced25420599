/*
 * Attach and detach hooks, extended by VideoListView and VideoPlayerView.
 */
package xyz.vellevia.wechatvideomanager.base

interface LifecycleCallbacks {
  fun attach()
  fun detach()
}
