/*
 * A full-screen player screen that plays the file path passed in its intent, through a
 * VideoPlayerView that VideoPlayerPresenter hands back. Building the presenter in onCreate leads
 * to onResult, which stores the player, reads the path and mute state, and wires the views. The
 * TextureView's texture is then attached to the player together with the path. Lifecycle callbacks
 * pause, detach, resume and reattach the player, keeping the screen on only while resumed, and
 * picture-in-picture mode stops onPause from pausing. Player callbacks update duration, progress,
 * the mute icon and layout, while gestures show a centre overlay that a two-second timer hides.
 */
package xyz.vellevia.wechatvideomanager.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Intent
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.RelativeLayout.CENTER_IN_PARENT
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView

import io.reactivex.Observable
import io.reactivex.Observer

import io.reactivex.disposables.Disposable

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import xyz.vellevia.wechat_video_manager.R
import xyz.vellevia.wechatvideomanager.base.BaseActivity
import xyz.vellevia.wechatvideomanager.utils.LogUtils
import xyz.vellevia.wechatvideomanager.utils.ShareUtils
import xyz.vellevia.wechatvideomanager.utils.TimeFormatter
import xyz.vellevia.wechatvideomanager.contracts.VideoPlayerCallback
import xyz.vellevia.wechatvideomanager.contracts.VideoPlayerView
import xyz.vellevia.wechatvideomanager.ijk_media.custom.GestureSurfaceView
import xyz.vellevia.wechatvideomanager.presenters.VideoPlayerPresenter

class VideoPlayerActivity : BaseActivity(), VideoPlayerCallback, GestureSurfaceView.GestureOperationListener {
    /**
     * Null until onResult runs. onNewIntent, onPrepared, adjustVideoLayout and onGestureStart
     * dereference it with !!, so they depend on onResult having been called first.
     */
    private var player: VideoPlayerView? = null
    private var videoPath: String? = null
    /**
     * Subscription of the most recent two-second hide timer started in onGestureEnd, kept so
     * onGestureStart can cancel it.
     */
    private var disposable: Disposable? = null
    /**
     * Local copy of the player's mute state. It is read from the player in onResult and
     * onNewIntent, flipped by the volume icon, and overwritten by onMuteChanged.
     */
    private var muted = false
    private var surface: Surface? = null
    /**
     * The first texture the view delivers is kept here and reused. onResume passes it to
     * attachSurface when no media player exists yet.
     */
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * Rotation in degrees applied by the rotate buttons. The % 360 after each step keeps it within
     * (-360, 360), so four right turns go 90, 180, 270, then back to 0.
     */
    private var rotation = 0f

    private val tag = javaClass.simpleName

    /**
     * Set to true by the pip button before entering and updated by onPictureInPictureModeChanged.
     * onPause reads it to decide whether to pause.
     */
    private var isInPictureMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window is made full screen and hardware accelerated before the layout is inflated.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        setContentView(R.layout.layout_ac_video_player)

        // player is not set here; it is assigned only when onResult is called.
        VideoPlayerPresenter(this, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released, then its native profiling is ended, after the activity's own
        // teardown.
        player?.release()
        player?.endNativeProfile()
    }

    /**
     * Reuses the current player for a new file: take its mute state, stop and reset it, then give
     * it the new path. This needs onResult to have set the player.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        videoPath = intent.getStringExtra(dataPathKey)
        muted = player!!.isMuted()
        player?.stop()
        player?.reset()
        player?.setDataSource(videoPath!!)
    }

    private fun allowScreenSleep() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        super.onPause()
        Log.d(tag, "onPause")
        // In picture-in-picture the activity is paused but still visible, so playback and the
        // attachment are kept. Otherwise the player is paused and detached, and onResume attaches
        // it again.
        if (!isInPictureMode) {
            player?.pause()
            player?.detach()
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    override fun onPictureInPictureModeChanged(isInPictureMode: Boolean, newConfig: Configuration?){
        this.isInPictureMode = isInPictureMode
        LogUtils.info(tag, "isInPictureMode -> $isInPictureMode")
        if (isInPictureMode) {
            findViewById<AppCompatImageView>(R.id.iv_rotate_left).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.iv_rotate_right).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.iv_pip).visibility = View.GONE
            findViewById<View>(R.id.layout_top_options).visibility = View.GONE
            findViewById<View>(R.id.layout_controller).visibility = View.GONE
        } else {
            findViewById<AppCompatImageView>(R.id.iv_rotate_left).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.iv_rotate_right).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.iv_pip).visibility = View.VISIBLE
            findViewById<View>(R.id.layout_top_options).visibility = View.VISIBLE
            findViewById<View>(R.id.layout_controller).visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(tag, "OnResume")
        // With no media player yet, one is created from the kept texture and the path. If no
        // texture has arrived either, creation waits for onSurfaceTextureAvailable. With an
        // existing player, playback simply resumes.
        if (player?.getMediaPlayer() == null) {
            if (surfaceTexture != null) {
                LogUtils.info(tag, "onresume to create mediaplayer")
                player?.attachSurface(surfaceTexture!!, videoPath!!)
            }
        } else {
            player?.play()
        }

        // Pairs with the detach in onPause. The screen stays awake while the activity is resumed.
        player?.attach()
        keepScreenOn()
    }

    override fun onStop() {
        super.onStop()
        Log.d(tag, "onStop")
        // Unlike onPause, this pauses whether or not picture-in-picture is active. It also undoes
        // keepScreenOn.
        player?.pause()
        allowScreenSleep()
    }

    override fun onPlaybackError() {
        // Any playback error shows a toast and closes the screen. Reaching the end of the video
        // also closes it.
        Toast.makeText(this, R.string.play_video_failed, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onCompletion() {
        finish()
    }

    override fun onPrepared() {
        // The duration sets both the label and the seek bar's max. toInt truncates the Long, and
        // onProgress and seekTo use the same units.
        findViewById<TextView>(R.id.tv_duration).text = TimeFormatter.formatDuration(player!!.getDuration())
        val seekBar = findViewById<SeekBar>(R.id.seekbar)
        seekBar.max = player!!.getDuration().toInt()
    }
    /**
     * Callback from VideoPlayerPresenter. It is the only caller of initViews, so the listeners are
     * wired once per result.
     */
    override fun onResult(presenter: VideoPlayerView?) {
        player = presenter
        videoPath = intent.getStringExtra(dataPathKey)
        muted = player!!.isMuted()
        initViews()
    }

    override fun onVolumeChanged(volume: Int) {
        // The overlay shows the volume label and value. It stays visible until the timer started
        // in onGestureEnd hides it.
        findViewById<RelativeLayout>(R.id.layout_center_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_text_type).text = getString(R.string.volumn_tips)
        findViewById<TextView>(R.id.tv_center_text).text = volume.toString()
    }

    override fun onGestureEnd(type: Int) {
        // Emits once after two seconds. onSubscribe stores the handle before that, so a new
        // gesture can cancel the hide.
        Observable.timer(2, TimeUnit.SECONDS).subscribe(object : Observer<Long> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
                disposable = d
            }

            override fun onNext(aLong: Long) {
                // the timer emits on a background thread
                runOnUiThread {
                    findViewById<RelativeLayout>(R.id.layout_center_text).visibility = View.GONE
                }
            }

            override fun onError(e: Throwable) {
            }
        })
    }

    /**
     * Sizes the texture view to fill one screen dimension while keeping the video's aspect ratio,
     * then centres it. The integer arithmetic truncates.
     */
    private fun adjustVideoLayout(isLandscape: Boolean) {
        var screenWidth = resources.displayMetrics.widthPixels
        var screenHeight = resources.displayMetrics.heightPixels
        //如果宽不大于高，但需要横向显示，则交换宽高
         if (!(screenWidth > screenHeight) && isLandscape) {
            val temp = screenWidth
            screenWidth = screenHeight
            screenHeight = temp
        }

        // Landscape fits the video to the screen height. Example: a 1080x2340 screen is swapped to
        // 2340x1080, and a 1280x720 video gives w = 1080 * 1280 / 720 = 1920, so the view is
        // 1920x1080.
        if (isLandscape) {
            val player = player!!
            // A zero dimension means the video size is not known yet. The view wraps its content
            // instead, which also avoids dividing by zero.
            if (player.getVideoWidth() == 0 || player.getVideoHeight() == 0) {
                val lp = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                findViewById<GestureSurfaceView>(R.id.textureview).layoutParams = lp
            } else {
                val w = screenHeight * player.getVideoWidth() / player.getVideoHeight()
                val lp = RelativeLayout.LayoutParams(w, screenHeight)
                lp.addRule(CENTER_IN_PARENT, R.id.layout_root)
                findViewById<GestureSurfaceView>(R.id.textureview).layoutParams = lp
            }
        } else {
            // Portrait fits the video to the screen width. Example: a width of 1080 and a 1280x720
            // video give h = 1080 * 720 / 1280 = 607, since 607.5 is truncated.
            val player = player!!
            if (player.getVideoWidth() == 0 || player.getVideoHeight() == 0) {
                val lp = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                findViewById<GestureSurfaceView>(R.id.textureview).layoutParams = lp
            } else {
                val h = screenWidth * player.getVideoHeight() / player.getVideoWidth()
                val lp = RelativeLayout.LayoutParams(screenWidth, h)
                lp.addRule(CENTER_IN_PARENT, R.id.layout_root)
                findViewById<GestureSurfaceView>(R.id.textureview).layoutParams = lp
            }
        }
    }

    override fun onMuteChanged(isMuted: Boolean) {
        muted = isMuted
        if (muted) {
            findViewById<ImageView>(R.id.iv_volumn).setImageResource(R.drawable.ic_mute)
        } else {
            findViewById<ImageView>(R.id.iv_volumn).setImageResource(R.drawable.ic_unmute)
        }
    }

    /**
     * The reported width and height are ignored. The layout is recomputed from the player's size
     * and the screen's orientation, not from the rotation field.
     */
    override fun onVideoSizeChanged(width: Int, height: Int) {
        adjustVideoLayout(resources.displayMetrics.widthPixels > resources.displayMetrics.heightPixels)
    }

    override fun onProgress(current: Long) {
        findViewById<TextView>(R.id.tv_cur_position).text = TimeFormatter.formatDuration(current)
        val seekBar = findViewById<SeekBar>(R.id.seekbar)
        // The progress uses the same units as the duration that was used as the max; toInt
        // truncates the Long value. A thumb the user holds is left alone.
        if (!seekBar.isPressed) seekBar.progress = current.toInt()
    }

    override fun onSingleTap() {
        player?.togglePlayPause()
    }

    /**
     * A brightness gesture only asks for permission to write settings when automatic brightness is
     * on, and it does not show the overlay. Every other gesture type shows it.
     */
    override fun onGestureStart(type: Int) {
        // Disposing cancels a pending delayed hide of the center text, so a later gesture is not
        // hidden by an earlier timer.
        disposable?.dispose()
        if (type == GestureSurfaceView.TYPE_BRIGHTNESS) {
            if (player!!.isAutoBrightness()) {
                player?.requestWriteSettings()
            }
        } else {
            findViewById<RelativeLayout>(R.id.layout_center_text).visibility = View.VISIBLE
        }
    }

    override fun onVolumeAdjust(delta: Float) {
        player?.setVolume(delta)
    }

    override fun onScaleUpdate(scale: Float) {

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // After an orientation change the view is re-fitted to the new screen dimensions.
        super.onConfigurationChanged(newConfig)
        adjustVideoLayout(resources.displayMetrics.widthPixels > resources.displayMetrics.heightPixels)
    }

    /**
     * Fits the view, attaches the gesture and texture listeners, wires the seek bar and buttons,
     * and sets the initial mute icon.
     */
    override fun initViews() {
        adjustVideoLayout(resources.displayMetrics.widthPixels > resources.displayMetrics.heightPixels)
        findViewById<GestureSurfaceView>(R.id.textureview).setOperationListener(this)
        findViewById<GestureSurfaceView>(R.id.textureview).surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                LogUtils.info(tag, "onSurfaceTextureAvailable")

                // Without a path there is nothing to play, and the texture is not stored either.
                if (TextUtils.isEmpty(videoPath)) {
                    return
                }

                // When the view later delivers a new texture, the kept one is set back onto the
                // view, so the player keeps the same texture.
                if (surfaceTexture == null) {
                    surfaceTexture = surface
                } else {
                    findViewById<GestureSurfaceView>(R.id.textureview).surfaceTexture = surfaceTexture
                }
                this@VideoPlayerActivity.surface = Surface(surfaceTexture)
                // Hands the texture and path to the player, which plays on that surface.
                if (player != null) {
                    player?.attachSurface(surfaceTexture!!, videoPath!!)
                }
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
                LogUtils.info(tag, "onSurfaceTextureSizeChanged")
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                LogUtils.info(tag, "onSurfaceTextureDestroyed")
                // The reference is kept so the next onSurfaceTextureAvailable and onResume can
                // reuse it.
                surfaceTexture = surface
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {

            }
        }

        findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, position: Int, fromUser: Boolean) {
                // Only user drags update the overlay. The label is cleared so it shows just the
                // target time, in the same units as the duration.
                if (fromUser) {
                    findViewById<TextView>(R.id.tv_text_type).text = ""
                    findViewById<TextView>(R.id.tv_center_text).text = TimeFormatter.formatDuration(position.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                findViewById<RelativeLayout>(R.id.layout_center_text).visibility = View.VISIBLE
            }

            // The player seeks only when the thumb is released, not on every drag step. onProgress
            // leaves the bar alone while it is pressed.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                findViewById<RelativeLayout>(R.id.layout_center_text).visibility = View.GONE
                player?.seekTo(seekBar!!.progress.toLong())
            }
        })

        // The initial icon follows the mute state read from the player in onResult.
        if (muted) {
            findViewById<ImageView>(R.id.iv_volumn).setImageResource(R.drawable.ic_mute)
        } else {
            findViewById<ImageView>(R.id.iv_volumn).setImageResource(R.drawable.ic_unmute)
        }
        findViewById<ImageView>(R.id.iv_volumn).setOnClickListener {
            // A click flips the local flag, passes it to the player, then updates the icon.
            muted = !muted
            player?.setMute(muted)
            if (muted) {
                findViewById<ImageView>(R.id.iv_volumn).setImageResource(R.drawable.ic_mute)
            } else {
                findViewById<ImageView>(R.id.iv_volumn).setImageResource(R.drawable.ic_unmute)
            }
        }
        findViewById<AppCompatImageView>(R.id.iv_share).setOnClickListener {
            // Sharing does nothing until a path is known.
            videoPath?.let {
                val file = File(it)
                ShareUtils.shareFile(this@VideoPlayerActivity, file, "分享小视频")
            }
        }
        findViewById<AppCompatImageView>(R.id.iv_save).setOnClickListener {
            //复制到系统相册
            copyVideoToMovies()
        }
        findViewById<AppCompatImageView>(R.id.iv_rotate_right).setOnClickListener {
            val textureView = findViewById<GestureSurfaceView>(R.id.textureview)
            // Animates from the stored angle to 90 degrees more. The field is updated right after
            // start(), so onAnimationEnd sees the new angle. Example: starting at 0, the field
            // becomes 90, and 90 % 180 is not 0, so the landscape fit is used.
            val rotateRight = ObjectAnimator.ofFloat(textureView, "rotation", rotation, rotation + 90f)
            rotateRight.duration = 300
            rotateRight.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    player?.play()
                    if (rotation % 180f == 0f) {
                        adjustVideoLayout(isLandscape = false)
                    } else {
                        adjustVideoLayout(isLandscape = true)
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                    // Playback is paused for the 300 ms animation and resumes in onAnimationEnd,
                    // before the layout is re-fitted.
                    player?.pause()
                }
            })
            rotateRight.start()

            rotation = (rotation + 90f) % 360f
        }
        findViewById<AppCompatImageView>(R.id.iv_rotate_left).setOnClickListener {
            val textureView = findViewById<GestureSurfaceView>(R.id.textureview)
            // Kotlin's % keeps the dividend's sign. From 0 the field becomes -90, and -90 % 180 =
            // -90, which picks the landscape fit. At -180 the result is -0, which equals 0f, so
            // the portrait fit is used.
            val rotateLeft = ObjectAnimator.ofFloat(textureView, "rotation", rotation, rotation - 90f)
            rotateLeft.duration = 300
            rotateLeft.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    player?.play()
                    if (rotation % 180f == 0f) {
                        adjustVideoLayout(isLandscape = false)
                    } else {
                        adjustVideoLayout(isLandscape = true)
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {
                    player?.pause()
                }
            })
            rotateLeft.start()

            rotation = (rotation - 90f) % 360f
        }

        // Picture-in-picture needs API level 24, so the button stays hidden on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //画中画
            findViewById<AppCompatImageView>(R.id.iv_pip).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.iv_pip).setOnClickListener {
                // The flag is set before entering, so if onPause runs before
                // onPictureInPictureModeChanged it does not pause or detach the player.
                isInPictureMode = true
                enterPictureInPictureMode()
            }
        }
    }

    /**
     * Copies the playing file into a WechatVideos folder under the public Movies directory,
     * keeping its name. FileOutputStream overwrites a file that is already there. A missing source
     * does nothing, and any exception is only logged.
     */
    private fun copyVideoToMovies() {
        if (videoPath == null) {
            return
        }
        val outPutDirRoot = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES).toString() + "/WechatVideos"

        val parentFile = File(outPutDirRoot)
        if (!parentFile.exists()) {
            parentFile.mkdirs()
        }
        // The file name is taken from the source path, so two sources with the same name map to
        // the same target.
        val newPath = outPutDirRoot + "/" + File(videoPath).name

        LogUtils.info(tag, "save file to $newPath")
        try {
            var bytesum = 0
            var byteread: Int
            val oldfile = File(videoPath)
            if (oldfile.exists()) {
                val inStream = FileInputStream(videoPath)
                val fs = FileOutputStream(newPath)
                val buffer = ByteArray(1444)
                // read returns -1 at end of file. Each chunk writes exactly the byteread bytes
                // received, and bytesum tracks the running total.
                byteread = inStream.read(buffer)
                while (byteread != -1) {
                    bytesum += byteread
                    println(bytesum)
                    fs.write(buffer, 0, byteread)
                    byteread = inStream.read(buffer)
                }
                inStream.close()
                fs.close()
                LogUtils.info(tag, "复制文件成功")
                Toast.makeText(this, "视频已保存到$newPath", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            LogUtils.error(tag, "复制文件出错")
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Intent extra key for the file path, read by onResult and onNewIntent. getDataPathKey
         * exposes it to code that builds the intent.
         */
        private var dataPathKey = "key_data_path"

        fun getDataPathKey(): String = dataPathKey
    }
}
