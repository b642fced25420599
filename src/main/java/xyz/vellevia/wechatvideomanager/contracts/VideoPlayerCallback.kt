/*
 * Receives player events such as progress, volume, mute, size, preparation, completion and errors,
 * and gets a possibly null VideoPlayerView through onResult.
 */
package xyz.vellevia.wechatvideomanager.contracts

import xyz.vellevia.wechatvideomanager.base.ResultCallback

interface VideoPlayerCallback : ResultCallback<VideoPlayerView?> {
  fun onProgress(position: Long)
  fun onVolumeChanged(volume: Int)
  fun onCompletion()
  fun onPlaybackError()
  fun onPrepared()
  fun onVideoSizeChanged(width: Int, height: Int)
  fun onMuteChanged(isMuted: Boolean)
}
