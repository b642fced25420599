/*
 * Wraps one ijkplayer IMediaPlayer in a ViewModel and publishes its state to the UI as LiveData.
 * openVideo discards any earlier player, builds a new one, attaches the listeners, applies the
 * mute or volume state, then sets the source and surface and prepares asynchronously. Once
 * prepared, the player's duration is published, audio focus is requested and a 500 ms ticker
 * starts copying the play position into playPos on the main thread. Player events are funnelled
 * into playerNotify as PLAYER_NOTIFY values. Volume and mute are seeded from AudioManager at
 * construction and updated by ringer-mode broadcasts, adjustVolume and setMute. pause, stop and
 * reset give up focus and stop the ticker, and play takes focus back and restarts the ticker.
 */
package xyz.vellevia.wechatvideomanager.viewmodels

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.util.Log
import android.view.Surface
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import xyz.vellevia.wechatvideomanager.App

class PlayerViewModel : ViewModel() {
    private val tag = PlayerViewModel::class.java.simpleName

    enum class PLAYER_NOTIFY {
        NONE,
        PLAYING,
        PREPARED,
        SIZE_CHANGED,
        COMPLETED,
        SEEK_COMPLETED,
        ERROR,
        RINGER_MODE_CHANGED,
        UPDATE_VOLUME
    }

    // previous input of adjustVolume, decides the direction of the change
    private var lastVolume = 0f
    /**
     * Holds the STREAM_MUSIC volume step: seeded in init, clamped to 0..mMaxVolume by
     * adjustVolume, and passed unchanged as both channel volumes to the player's setVolume
     * whenever it is not muted.
     */
    private val curVolumeData by lazy {
        MutableLiveData<Int>()
    }
    val curVolume: MutableLiveData<Int>
        get() = curVolumeData

    /**
     * Null until openVideo and again after release or releaseMediaPlayer; every call goes through
     * ?. so control methods do nothing while it is null.
     */
    var mediaPlayer: IMediaPlayer? = null
        private set

    /**
     * Non-null while a ticker subscription is live; play checks it so that resuming does not start
     * a second ticker.
     */
    private var progressDisposable: Disposable? = null
    /**
     * Kept so prepare can wrap the same texture in a new Surface for the next source.
     */
    private var surfaceTexture: SurfaceTexture? = null

    private val isMuteData by lazy {
        MutableLiveData<Boolean>()
    }

    val isMute: MutableLiveData<Boolean>
        get() = isMuteData

    private val playerNotifyData by lazy {
        MutableLiveData<Enum<PLAYER_NOTIFY>>()
    }

    val playerNotify: MutableLiveData<Enum<PLAYER_NOTIFY>>
        get() = playerNotifyData

    private val videoWidthData by lazy {
        MutableLiveData<Int>()
    }

    val videoWidth: MutableLiveData<Int>
        get() = videoWidthData

    private val videoHeightData by lazy {
        MutableLiveData<Int>()
    }

    val videoHeight: MutableLiveData<Int>
        get() = videoHeightData

    private val playPosData by lazy {
        MutableLiveData<Long>()
    }

    val playPos: MutableLiveData<Long>
        get() = playPosData

    private val durationData by lazy {
        MutableLiveData<Long>()
    }

    val duration: MutableLiveData<Long>
        get() = durationData

    private val audioManager: AudioManager =
        App.getInstance().applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Delegates.notNull throws if this is read before init assigns it, so it must stay assigned in
     * init ahead of any adjustVolume call.
     */
    private var mMaxVolume by Delegates.notNull<Int>()

    /**
     * Matches only RINGER_MODE_CHANGED_ACTION, added in init, and is exposed together with
     * ringerChangeReceiver.
     */
    val intentFilter = IntentFilter()
    val ringerChangeReceiver = RingerChangeBroadcast()

    inner class RingerChangeBroadcast : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra falls back to RINGER_MODE_NORMAL, which unmutes; a null intent gives
            // a null mode, which onRingerModeChanged ignores.
            val mode = intent?.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL)
            Log.d("Player", "ringer mode change to $mode")

            onRingerModeChanged(mode)
        }
    }

    init {
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        curVolume.value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Both vibrate and silent count as muted; only normal mode plays sound.
        isMute.value = audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE ||
                audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT

        intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION)
    }

    private val completionListener = CompletionListener()

    private inner class CompletionListener : IMediaPlayer.OnCompletionListener {
        override fun onCompletion(iMediaPlayer: IMediaPlayer?) {
            playerNotify.value = PLAYER_NOTIFY.COMPLETED
        }
    }

    private val videoSizeListener = VideoSizeListener()

    private inner class VideoSizeListener : IMediaPlayer.OnVideoSizeChangedListener {
        override fun onVideoSizeChanged(
            iMediaPlayer: IMediaPlayer?,
            width: Int,
            height: Int,
            sar_num: Int,
            sar_den: Int
        ) {
            videoWidth.value = width
            videoHeight.value = height
            playerNotify.value = PLAYER_NOTIFY.SIZE_CHANGED
        }
    }

    /**
     * Duration is published before PREPARED so observers reacting to PREPARED can already read it;
     * focus is requested and the ticker started only once the player can actually play.
     */
    private val preparedListener = IMediaPlayer.OnPreparedListener { mp ->
        Log.i(tag, "onPrepared")

        duration.value = mp.duration
        playerNotify.value = PLAYER_NOTIFY.PREPARED
        requestAudioFocus()

        startProgressUpdates()
    }

    private val infoListener = object : IMediaPlayer.OnInfoListener {
        // Every info event is only logged and reported as handled.
        override fun onInfo(iMediaPlayer: IMediaPlayer?, what: Int, extra: Int): Boolean {
            Log.i(tag, "onInfo -> what = $what and extra = $extra")
            return true
        }
    }

    private val seekCompleteListener = object : IMediaPlayer.OnSeekCompleteListener {
        override fun onSeekComplete(iMediaPlayer: IMediaPlayer?) {
            Log.i(tag, "onSeekComplete")

            playerNotify.value = PLAYER_NOTIFY.SEEK_COMPLETED
        }
    }

    private val bufferingUpdateListener = EmptyBufferingUpdateListener

    private object EmptyBufferingUpdateListener : IMediaPlayer.OnBufferingUpdateListener {
        override fun onBufferingUpdate(iMediaPlayer: IMediaPlayer?, percent: Int) {
        }
    }

    private val errorListener = object : IMediaPlayer.OnErrorListener {
        // Publishes ERROR and gives up audio focus; the ticker is left to pause, stop or reset to
        // dispose.
        override fun onError(iMediaPlayer: IMediaPlayer?, what: Int, extra: Int): Boolean {
            Log.i(tag, "onInfo -> what = $what and extra = $extra")
            playerNotify.value = PLAYER_NOTIFY.ERROR
            abandonAudioFocus()

            return true
        }
    }

    /**
     * Permanent and transient loss both call pause, which also abandons focus and stops the
     * ticker; a duck-able loss is only logged, so playback continues at full volume.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> Log.i(tag, "获取音频焦点")
            AudioManager.AUDIOFOCUS_LOSS -> {
                Log.i(tag, "长期失去音频焦点")
                pause()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Log.i(tag, "临时失去音频焦点")
                pause()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Log.i(tag, "暂时失去音频焦点")
            }
        }
    }

    fun onRingerModeChanged(mode: Int?) {
        if (mode == null) {
            return
        }

        // Recomputes mute from the new mode and reapplies it to the live player, 0f when muted,
        // otherwise the current step.
        isMute.value =
            mode == AudioManager.RINGER_MODE_VIBRATE || mode == AudioManager.RINGER_MODE_SILENT
        if (isMute.value == true) {
            mediaPlayer?.setVolume(0f, 0f)
        } else {
            mediaPlayer?.setVolume(curVolume.value!!.toFloat(), curVolume.value!!.toFloat())
        }
    }

    fun abandonAudioFocus() {
        Log.i(tag, "释放音频焦点")
        audioManager.abandonAudioFocus(audioFocusListener)
    }

    fun requestAudioFocus() {
        Log.i(tag, "申请音频焦点")
        audioManager.requestAudioFocus(
            audioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
    }

    private fun disposeProgressSubscription() {
        progressDisposable?.dispose()
        progressDisposable = null
    }

    /**
     * Reuses the existing player and the saved texture after reset; does nothing while mediaPlayer
     * is null.
     */
    fun prepare(data: String) {
        mediaPlayer?.dataSource = data
        mediaPlayer?.setSurface(Surface(surfaceTexture))
        mediaPlayer?.prepareAsync()
    }

    public fun endNativeProfile() {
        IjkMediaPlayer.native_profileEnd()
    }

    /**
     * Stops, resets and releases the native player before dropping the reference, and disposes the
     * ticker first so onNext stops reading a player that is being torn down.
     */
    fun release() {
        Log.d(tag, "release")

        disposeProgressSubscription()
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
        surfaceTexture = null
    }

    /**
     * Keeps the player object, so prepare can later give it a new source on the saved surface.
     */
    fun reset() {
        Log.d(tag, "reset")

        disposeProgressSubscription()
        abandonAudioFocus()
        mediaPlayer?.reset()
    }

    fun releaseMediaPlayer() {
        disposeProgressSubscription()
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
        surfaceTexture = null
    }

    fun stop() {
        Log.d(tag, "stop")

        mediaPlayer?.stop()
        abandonAudioFocus()
        disposeProgressSubscription()
    }

    /**
     * The ticker is disposed first, so playPos keeps the position of the last tick before the
     * pause.
     */
    fun pause() {
        Log.d(tag, "pause")

        disposeProgressSubscription()
        abandonAudioFocus()
        mediaPlayer?.pause()
    }

    fun play() {
        Log.d(tag, "start play")

        // pause gave the focus up
        requestAudioFocus()
        mediaPlayer?.start()
        // Only starts a ticker when none is live, since the prepared listener may already have
        // started one.
        if (progressDisposable == null) {
            startProgressUpdates()
        }
    }

    /**
     * Moves the volume exactly one step per call, whatever the size of the change; a level below
     * the previous one raises the step and any other level lowers it. Example: lastVolume 0.5,
     * level 0.3, step 7 becomes 8; next level 0.6 turns it back to 7.
     */
    fun adjustVolume(level: Float) {
        curVolume.value = if (level < lastVolume) {
            curVolume.value!! + 1
        } else {
            curVolume.value!! - 1
        }

        lastVolume = level
        Log.d(tag, "volume -> $curVolume")

        // Clamping runs after the step, so with mMaxVolume 15 and step 15, a rising call gives 16
        // and is pulled back to 15.
        if (curVolume.value!! > mMaxVolume) {
            curVolume.value = mMaxVolume
        } else if (curVolume.value!! < 0) {
            curVolume.value = 0
        }

        // FLAG_PLAY_SOUND makes the system play its volume feedback tone on every change.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume.value!!, AudioManager.FLAG_PLAY_SOUND)

        if (isMute.value == true) {
            mediaPlayer?.setVolume(0f, 0f)
        } else {
            mediaPlayer?.setVolume(curVolume.value!!.toFloat(), curVolume.value!!.toFloat())
        }
    }

    fun seekTo(seekPos: Long) {
        Log.d(tag, "seekto $seekPos")

        mediaPlayer?.seekTo(seekPos)
    }

    /**
     * Overrides the ringer-derived mute state until the next ringer broadcast replaces it.
     */
    fun setMute(mute: Boolean) {
        isMute.value = mute
        if (mute) {
            mediaPlayer?.setVolume(0f, 0f)
        } else {
            mediaPlayer?.setVolume(curVolume.value!!.toFloat(), curVolume.value!!.toFloat())
        }
    }

    fun openVideo(surfaceTexture: SurfaceTexture, data: String) {
        // Frees any previous player first, so only one native player exists at a time.
        releaseMediaPlayer()

        this.surfaceTexture = surfaceTexture
        val ijkMediaPlayer = IjkMediaPlayer()
        IjkMediaPlayer.loadLibrariesOnce(null)
        // Starts native profiling, which endNativeProfile ends.
        IjkMediaPlayer.native_profileBegin("libijkplayer.so")

        mediaPlayer = ijkMediaPlayer
        mediaPlayer?.setOnPreparedListener(preparedListener)
        mediaPlayer?.setOnInfoListener(infoListener)
        mediaPlayer?.setOnSeekCompleteListener(seekCompleteListener)
        mediaPlayer?.setOnBufferingUpdateListener(bufferingUpdateListener)
        mediaPlayer?.setOnErrorListener(errorListener)
        mediaPlayer?.setOnVideoSizeChangedListener(videoSizeListener)
        mediaPlayer?.setOnCompletionListener(completionListener)

        // Volume is applied before the source, so a muted state holds from the first frame.
        if (isMute.value == true) {
            mediaPlayer?.setVolume(0f, 0f)
        } else {
            mediaPlayer?.setVolume(curVolume.value!!.toFloat(), curVolume.value!!.toFloat())
        }

        // If setting the source throws, it is reported as a playback error and nothing is prepared.
        try {
            mediaPlayer?.dataSource = data
        } catch (e: Exception) {
            playerNotify.value = PLAYER_NOTIFY.ERROR
            return
        }

        // Surface and prepare are reached only when the source was accepted; completion is then
        // signalled through preparedListener.
        mediaPlayer?.setSurface(Surface(surfaceTexture))
        mediaPlayer?.prepareAsync()
    }

    /**
     * One observer instance is reused for every ticker; onSubscribe stores the newest
     * subscription, so disposeProgressSubscription only ever cancels the latest one.
     */
    private var progressSubscription: Observer<Long> = object : Observer<Long> {
        override fun onComplete() {}

        override fun onSubscribe(d: Disposable) {
            progressDisposable = d
        }

        override fun onNext(tick: Long) {
            // Falls back to 0 when no player exists, so a late tick after release reports position
            // 0.
            playPos.value = mediaPlayer?.currentPosition ?: 0
        }

        override fun onError(e: Throwable) {
            disposeProgressSubscription()
        }
    }

    /**
     * interval emits every 500 ms and observeOn moves the ticks to the main thread, which
     * LiveData.value requires.
     */
    private fun startProgressUpdates() {
        Observable
            .interval(500, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(progressSubscription)
    }

    /**
     * Requires a player: with mediaPlayer null, isPlaying is null and the !! throws.
     */
    fun togglePlayPause() {
        val isPlaying = mediaPlayer?.isPlaying
        if (isPlaying!!) {
            pause()
        } else {
            play()
        }
    }

}
