/*
 * Wraps an ijkplayer media player for a video screen. It forwards playback events to the view
 * callback and ties playing to Android audio focus and a progress timer. attachSurface builds a
 * fresh player on the given SurfaceTexture, wires the listeners, applies the mute or volume level
 * and prepares asynchronously. The prepared listener then requests focus and starts a 500 ms timer
 * that reports the position. Mute state starts from the ringer mode and then follows a ringer
 * broadcast receiver, which attach registers and detach unregisters, and setMute. Volume calls
 * move the system music stream one step at a time.
 */
package xyz.vellevia.wechatvideomanager.presenters

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.provider.Settings
import android.util.Log
import android.view.Surface

import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

import xyz.vellevia.wechatvideomanager.contracts.VideoPlayerCallback
import xyz.vellevia.wechatvideomanager.contracts.VideoPlayerView
import xyz.vellevia.wechatvideomanager.repos.Placeholder

/**
 * The constructor reads stream volume, ringer mode and brightness settings, builds the ringer
 * receiver, and hands itself to the view through onResult before any player exists.
 */
class VideoPlayerPresenter(val context: Context, val mView: VideoPlayerCallback)
    : VideoPlayerView {

    private val tag = VideoPlayerPresenter::class.java.simpleName

    /**
     * Null until attachSurface runs and again after release; every player call uses a safe call,
     * so with no player those calls do nothing and getDuration and getPosition return 0.
     */
    private var player: IMediaPlayer? = null

    private val intentFilter: IntentFilter
    private var ringerReceiver: RingerChangeBroadcast? = null
    /**
     * Non-null while a progress timer is subscribed; play checks it to avoid starting a second
     * timer.
     */
    private var disposable: Disposable? = null

    private val audioManager: AudioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    /**
     * volume is the music stream level in steps from 0 to maxVolume; lastVolume is only the
     * previous setVolume input, used to pick the step direction.
     */
    private var maxVolume: Int = 0
    private var volume: Int = 0
    private var lastVolume: Float = 0f
    private var muted: Boolean = false

    private var videoWidth: Int = 0

    private var videoHeight: Int = 0

    private var surfaceTexture: SurfaceTexture? = null

    /**
     * Built from the context cast to Activity, so the presenter needs an Activity context.
     */
    private var permissionHelper: RxPermissions? = RxPermissions(context as Activity)
    private var autoBrightness: Boolean = false

    init {
        Placeholder()
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        Log.d(tag, "current volummn is $volume")

        val ringerMode = audioManager.ringerMode
        // Vibrate counts as muted just like silent, so the player gain is zero in both modes.
        muted = (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)

        intentFilter = IntentFilter()
        intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION)

        // Created here but receives nothing until attach registers it.
        ringerReceiver = RingerChangeBroadcast()

        autoBrightness = readAutoBrightnessMode()
        readScreenBrightness()

        mView.onResult(this)
    }

    private fun readScreenBrightness(): Int {
        var oldScreenBrightnessValue = 0
        try {
            // Any failure reading the setting leaves the result at 0.
            oldScreenBrightnessValue = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Exception) {
        }

        return oldScreenBrightnessValue
    }

    private fun readAutoBrightnessMode(): Boolean {
        var mode = 0
        try {
            mode = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
        } catch (e: Settings.SettingNotFoundException) {

        }

        // A missing setting reads as 0, which is manual.
        return mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
    }

    private val completionListener = IMediaPlayer.OnCompletionListener { mView.onCompletion() }

    /**
     * Stores the decoded size so getVideoWidth and getVideoHeight can answer later; the sample
     * aspect ratio values are not used.
     */
    private val videoSizeListener = IMediaPlayer.OnVideoSizeChangedListener { mp, width, height, sar_num, sar_den ->
        videoWidth = width
        videoHeight = height
        mView.onVideoSizeChanged(width, height)
    }

    /**
     * Focus and the timer start here rather than in attachSurface, so no progress is reported
     * before the source is prepared.
     */
    private val preparedListener = IMediaPlayer.OnPreparedListener {
        Log.i(tag, "onPrepared")
        mView.onPrepared()
        requestAudioFocus()
        startTimer()
    }

    private val infoListener = IMediaPlayer.OnInfoListener { mp, what, extra ->
        Log.i(tag, "onInfo -> what = $what and extra = $extra")
        true
    }

    private val seekCompleteListener = IMediaPlayer.OnSeekCompleteListener { mp -> Log.i(tag, "onSeekComplete") }

    private val bufferingListener = IMediaPlayer.OnBufferingUpdateListener { mp, percent ->
    }

    private val errorListener = IMediaPlayer.OnErrorListener { mp, what, extra ->
        Log.i(tag, "onInfo -> what = $what and extra = $extra")
        mView.onPlaybackError()
        abandonAudioFocus()
        true
    }

    /**
     * Any loss of focus, transient or permanent, pauses playback, and pause also abandons focus; a
     * duck request is only logged and regaining focus does not resume playback.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {

            AudioManager.AUDIOFOCUS_GAIN -> Log.i(tag, "获取音频焦点")

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Log.i(tag, "临时失去音频焦点")
                pause()
            }

            AudioManager.AUDIOFOCUS_LOSS -> {
                Log.i(tag, "长期失去音频焦点")
                pause()
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> Log.i(tag, "暂时失去音频焦点")

        }
    }

    private fun startTimer() {
        // Ticks on the io scheduler and delivers on the main thread, so the view gets progress on
        // the UI thread about twice a second; the tick count is ignored and the player's current
        // position is sent instead.
        Observable.interval(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: Observer<Long> {

                    fun onProgress(position: Long) {
                        mView.onProgress(getPosition())
                    }

                    // Keeping this handle is what lets pause, stop, reset and release cancel the
                    // timer.
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(t: Long) {
                        onProgress(t)
                    }

                    override fun onError(e: Throwable) {
                        disposeTimer()
                    }

                    override fun onComplete() {
                        // ignore it
                    }
                })
    }

    private fun disposeTimer() {
        disposable?.dispose()
        // Clearing the handle is what lets play tell that no timer is running.
        disposable = null
    }

    override fun isMuted() = muted

    override fun endNativeProfile() {
        IjkMediaPlayer.native_profileEnd()
    }

    override fun getDuration() = player?.duration ?: 0L

    override fun togglePlayPause() {
        if (player?.isPlaying!!) {
            pause()
        } else {
            play()
        }
    }

    override fun getMediaPlayer() = player

    override fun play() {
        Log.d(tag, "start play")
        // pause gave the focus up
        requestAudioFocus()
        player?.start()
        // A timer may already be running, for example when play follows prepare, so a new one
        // starts only when none is held.
        if (disposable == null)
            startTimer()
    }

    override fun isAutoBrightness() = autoBrightness

    fun abandonAudioFocus() {
        Log.i(tag, "释放音频焦点")
        audioManager.abandonAudioFocus(audioFocusListener)
    }

    override fun pause() {
        Log.d(tag, "pause")
        disposeTimer()
        abandonAudioFocus()
        player?.pause()
    }

    override fun getPosition() = player?.currentPosition ?: 0L

    override fun getVideoWidth() = videoWidth

    override fun getVideoHeight() = videoHeight

    /**
     * Stops, resets and releases the native player and drops it along with the surface, so a later
     * attachSurface starts from a new instance; audio focus is not abandoned here.
     */
    override fun release() {
        Log.d(tag, "release")
        disposeTimer()
        player?.stop()
        player?.reset()
        player?.release()
        player = null
        surfaceTexture = null
    }

    override fun reset() {
        Log.d(tag, "reset")
        disposeTimer()
        abandonAudioFocus()
        player?.reset()
    }

    override fun seekTo(progress: Long) {
        Log.d(tag, "seekto $progress")
        player?.seekTo(progress)
    }

    /**
     * Prepares a new source on the current player and surface; the prepared listener then restarts
     * focus and the timer.
     */
    override fun setDataSource(data: String) {

        player?.setDataSource(data)
        player?.setSurface(Surface(surfaceTexture))
        player?.prepareAsync()
    }

    override fun stop() {
        Log.d(tag, "stop")
        player?.stop()
        abandonAudioFocus()
        disposeTimer()
    }

    fun requestAudioFocus() {
        Log.i(tag, "申请音频焦点")
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    override fun requestWriteSettings() {
        // Once granted, brightness mode is switched to manual; a denial changes nothing, and
        // autoBrightness keeps the value read at construction.
        permissionHelper!!.request(Manifest.permission.WRITE_SETTINGS)
                .subscribe(Consumer<Boolean> { grant ->
                    if (grant)
                        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                })
    }

    override fun detach() {
        ringerReceiver?.let { (mView as Activity).unregisterReceiver(it) }
    }

    override fun attachSurface(surfaceTexture: SurfaceTexture, dataInput: String) {
        Log.d(tag, "create mediaplayer")
        // Releasing first drops any previous player and timer, so only one native player is held
        // at a time.
        release()
        this.surfaceTexture = surfaceTexture
        player = IjkMediaPlayer()

        IjkMediaPlayer.loadLibrariesOnce(null)
        IjkMediaPlayer.native_profileBegin("libijkplayer.so")

        player?.setOnPreparedListener(preparedListener)
        player?.setOnInfoListener(infoListener)
        player?.setOnSeekCompleteListener(seekCompleteListener)
        player?.setOnBufferingUpdateListener(bufferingListener)
        player?.setOnErrorListener(errorListener)
        player?.setOnVideoSizeChangedListener(videoSizeListener)
        player?.setOnCompletionListener(completionListener)

        // Gain is applied before the source is set, so the first frames already follow the current
        // mute state.
        if (muted) {
            player?.setVolume(0.0f, 0.0f)
        } else {
            player?.setVolume(volume.toFloat(), volume.toFloat())
        }
        // A source that cannot be opened is reported as a playback error, and nothing is prepared.
        try {
            player?.setDataSource(dataInput)
        } catch (e: Exception) {
            mView.onPlaybackError()
            return
        }
        player?.setSurface(Surface(surfaceTexture))
        player?.prepareAsync()
    }

    /**
     * Moves the stream volume one step: up when the value drops below the last one, down otherwise.
     *
     * @param newVolume the new input value
     */
    override fun setVolume(newVolume : Float) {
        // For example, with lastVolume 0.3 and newVolume 0.2 the level rises one step, from 5 to
        // 6; an equal or higher value lowers it one step.
        if (newVolume < lastVolume) {
            this.volume++
        } else {
            this.volume--
        }
        lastVolume = newVolume
        Log.d(tag, "volume -> $volume")

        // Clamping after the step keeps the level in range; with maxVolume 15, a step to 16 is
        // pulled back to 15, and a step to -1 becomes 0.
        if (this.volume > this.maxVolume) {
            this.volume = this.maxVolume
        } else if (this.volume < 0) {
            this.volume = 0
        }

        // FLAG_SHOW_UI shows the system volume panel on each step, and the player gain follows,
        // staying zero while muted.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.volume, AudioManager.FLAG_SHOW_UI)
        if (muted) {
            player?.setVolume(0.0f, 0.0f)
        } else {
            player?.setVolume(volume.toFloat(), volume.toFloat())
        }

        mView.onVolumeChanged(volume)
    }

    fun onRingerModeChanged(mode : Int?) {
        // A null mode comes from a broadcast delivered with no intent and is ignored.
        if (mode == null) {
            return
        }
        when (mode) {
            AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE -> {
                muted = true
            }

            else -> {
                muted = false
            }
        }

        if (muted) {
            player?.setVolume(0.0f, 0.0f)
        } else {
            player?.setVolume(volume.toFloat(), volume.toFloat())
        }

        // Only ringer changes notify the view; setMute updates the player but does not call
        // onMuteChanged.
        mView.onMuteChanged(muted)
    }

    override fun setMute(mute: Boolean) {
        muted = mute
        if (muted) {
            player?.setVolume(0.0f, 0.0f)
        } else {
            player?.setVolume(volume.toFloat(), volume.toFloat())
        }
    }

    override fun attach() {
        // Registration is paired with detach, which unregisters the same receiver from the same
        // Activity.
        ringerReceiver?.let { (mView as Activity).registerReceiver(it, intentFilter) }
    }

    inner class RingerChangeBroadcast : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            // A missing extra reads as normal mode, which unmutes the player.
            val ringerMode = intent?.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL)
            Log.d("VideoPlayerPresenter", "ringer mode change to $ringerMode")
            onRingerModeChanged(ringerMode)
        }
    }
}
