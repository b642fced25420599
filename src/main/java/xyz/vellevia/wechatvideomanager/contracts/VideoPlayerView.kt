/*
 * Player contract around an ijkplayer IMediaPlayer, which may be null. It covers playback control,
 * seeking, position and duration, and surface attachment with a path. It also handles volume and
 * mute, brightness and write-settings queries, reset, release and attach or detach.
 */
package xyz.vellevia.wechatvideomanager.contracts

import android.graphics.SurfaceTexture
import tv.danmaku.ijk.media.player.IMediaPlayer
import xyz.vellevia.wechatvideomanager.base.LifecycleCallbacks

interface VideoPlayerView : LifecycleCallbacks {
  fun endNativeProfile()
  fun stop()
  fun pause()
  fun togglePlayPause()
  fun requestWriteSettings()
  fun isMuted(): Boolean
  fun isAutoBrightness(): Boolean
  fun seekTo(position: Long)
  fun getDuration(): Long
  fun getPosition(): Long
  fun setDataSource(path: String)
  fun attachSurface(surfaceTexture: SurfaceTexture, path: String)
  fun play()
  fun getMediaPlayer(): IMediaPlayer?
  fun setVolume(volume: Float)
  fun setMute(mute: Boolean)
  fun reset()
  fun release()
  fun getVideoWidth(): Int
  fun getVideoHeight(): Int
}
