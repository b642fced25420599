/*
 * Plays one local video file whose path arrives as an intent extra, drawing it onto a
 * gesture-aware texture view while PlayerViewModel owns the player. initData reads the path,
 * subscribes observers to the view model's fields so the UI follows mute, position, size, duration
 * and player events, then initViews wires the surface, seekbar and buttons. Playback opens once a
 * surface texture is available, or in onResume if no player exists and a texture is held. Touch
 * gestures adjust volume or brightness and show a center panel that a two-second timer hides.
 * Rotation buttons animate the view and redo the layout, and save copies the file to the public
 * Movies folder.
 */
package xyz.vellevia.wechatvideomanager.activities

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer

import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.analytics.MobclickAgent

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlin.properties.Delegates

import xyz.vellevia.wechat_video_manager.R
import xyz.vellevia.wechatvideomanager.base.BaseActivity
import xyz.vellevia.wechatvideomanager.ijk_media.custom.GestureSurfaceView
import xyz.vellevia.wechatvideomanager.utils.LogUtils
import xyz.vellevia.wechatvideomanager.utils.ShareUtils
import xyz.vellevia.wechatvideomanager.utils.TimeFormatter
import xyz.vellevia.wechatvideomanager.viewmodels.PlayerViewModel

/*
*   视频播放页
* */
class PlayerActivity : BaseActivity(), GestureSurfaceView.GestureOperationListener {
    private val tag = PlayerActivity::class.java.simpleName
    /**
     * Created in initData; the safe calls in requestWriteSettings make a request before then a
     * no-op.
     */
    private var permissions: RxPermissions? = null
    /**
     * Held so onResume can reopen the video into the same texture; cleared when the view reports
     * the texture destroyed.
     */
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * Set from the "key_data_path" extra in initData and replaced in onNewIntent; read by open,
     * share and save.
     */
    private lateinit var mDataPath: String
    /**
     * Mirrors the view model's isMute and is also flipped locally by the volume button before the
     * view model reports back.
     */
    private var muted: Boolean = false
    /**
     * Both size fields stay 0 until the view model reports them, and 0 makes updateVideoLayout
     * fall back to wrap_content.
     */
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    /**
     * Used as the seekbar max, so seekbar progress and seekTo share its unit.
     */
    private var duration: Long = 0
    /**
     * Cumulative rotation kept inside (-360, 360) by % 360: three left turns give -90, -180, -270,
     * and a fourth gives -360 % 360 = 0.
     */
    private var rotationAngle: Float = 0F

    /**
     * When true, onPause leaves playback running so the picture-in-picture window keeps playing.
     */
    private var isInPictureMode = false
    /**
     * Subscription of the latest hide timer from onGestureEnd, disposed when a new gesture starts.
     */
    private var disposable: Disposable? = null

    private val viewModel by viewModels<PlayerViewModel>()

    companion object {
        // The extra key written here must match the one initData reads; the scale-up animation
        // grows from the full bounds of animateView.
        fun start(context: Context, dataPath: String, animateView: View) {
            val intent = Intent(context, PlayerActivity::class.java)
            intent.putExtra("key_data_path", dataPath)
            context.startActivity(
                intent,
                ActivityOptions.makeScaleUpAnimation(animateView, 0, 0, animateView.width, animateView.height).toBundle()
            )
        }
    }

    /**
     * Reading this before curVolume first emits throws IllegalStateException.
     */
    private var curVolume: Int by Delegates.notNull()

    /**
     * True only when the brightness mode setting equals automatic; a missing setting counts as
     * manual.
     */
    private fun isAutoBrightness(): Boolean {
        var isAuto = false
        try {
            if (Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                isAuto = true
            }
        } catch (e: Settings.SettingNotFoundException) {
            isAuto = false
        }
        return isAuto
    }

    /**
     * Copies the file to Movies/WechatVideos under its own name; FileOutputStream truncates any
     * existing file of that name. If the source is missing nothing happens, and any exception is
     * only logged, with no toast.
     */
    private fun saveVideoFile() {
        val filePath = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)}/WechatVideos"
        val dir = File(filePath)
        if (!dir.exists()) dir.mkdirs()
        val realPath = "$filePath/${File(mDataPath).name}"
        LogUtils.debug(tag, "save file to $realPath")
        try {
            if (File(mDataPath).exists()) {
                val oldFile = FileInputStream(mDataPath)
                val newFile = FileOutputStream(realPath)
                var buf = ByteArray(1444)
                var length: Int
                var byteSum = 0
                // Reads until read returns -1 at end of stream, and writes only the bytes read
                // each time so the last partial buffer is not padded.
                while (true) {
                    length = oldFile.read(buf)
                    if (length != -1) {
                        byteSum += length
                        println(byteSum)
                        newFile.write(buf, 0, length)
                    } else
                        break
                }
                oldFile.close()
                newFile.close()
                LogUtils.debug(tag, "复制文件成功")
                Toast.makeText(this, "视频已保存到$realPath", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            LogUtils.error(tag, "复制文件出错")
            e.printStackTrace()
        }
    }

    /**
     * Only when the permission is granted is the brightness mode switched to manual.
     */
    private fun requestWriteSettings() {
        permissions?.request(Manifest.permission.WRITE_SETTINGS)?.let { e ->
            e.subscribe { grant ->
                if (grant) {
                    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                }
            }
        }
    }

    private fun clearKeepScreenOn() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Added in onResume and cleared in onStop, so the screen stays on only while the activity is
     * shown.
     */
    private fun keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Fullscreen and hardware acceleration flags go on the window before initData sets up
     * observers and views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_ac_player)
        with(window) {
            setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        }
        setContentView(R.layout.layout_ac_player)
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.release()
        viewModel.endNativeProfile()
    }

    /**
     * Replaces the current video: the new path is stored first, then the view model is reset,
     * stopped and prepared with it, in that order.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        mDataPath = intent.getStringExtra(VideoPlayerActivity.getDataPathKey())
        viewModel.reset()
        viewModel.stop()
        viewModel.prepare(mDataPath)
    }

    override fun onPause() {
        super.onPause()
        LogUtils.debug(tag, "onPause")
        if (!isInPictureMode) viewModel.pause()
    }

    /**
     * Hides the rotate, picture-in-picture, top options and controller views in picture-in-picture
     * mode and shows them again when it ends.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration?) {
        isInPictureMode = isInPictureInPictureMode
        LogUtils.debug(tag, "isInPictureMode -> $isInPictureInPictureMode")
        val visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.iv_rotate_left).visibility = visibility
        findViewById<ImageView>(R.id.iv_rotate_right).visibility = visibility
        findViewById<ImageView>(R.id.iv_pip).visibility = visibility
        findViewById<View>(R.id.layout_top_options).visibility = visibility
        findViewById<View>(R.id.layout_controller).visibility = visibility
    }

    /**
     * The ringer receiver registered here is removed in onStop.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver(viewModel.ringerChangeReceiver, viewModel.intentFilter)
        LogUtils.debug(tag, "OnResume")
        // With no player and no texture yet, nothing opens here; onSurfaceTextureAvailable opens
        // the video once the surface arrives.
        if (viewModel.mediaPlayer == null)
            surfaceTexture?.let {
                LogUtils.debug(tag, "onresume to create mediaplayer")
                viewModel.openVideo(it, mDataPath)
            }
        else
            viewModel.play()
        keepScreenOn()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(viewModel.ringerChangeReceiver)
        clearKeepScreenOn()
    }

    /**
     * The path must be read before initViews, because the surface listener and buttons use it.
     */
    override fun initData() {
        permissions = RxPermissions(this)
        mDataPath = intent.getStringExtra("key_data_path")

        // All observers are bound to this activity as lifecycle owner, so they only run while it
        // is active.
        val muteObserver = Observer<Boolean> { mute ->
            muted = mute
            findViewById<ImageView>(R.id.iv_volumn).setImageResource(if (muted) R.drawable.ic_mute else R.drawable.ic_unmute)
        }
        val positionObserver = Observer<Long> { pos ->
            findViewById<TextView>(R.id.tv_cur_position).text = TimeFormatter.formatDuration(pos)
            // Position updates leave the seekbar alone while the user drags it.
            if (!findViewById<SeekBar>(R.id.seekbar).isPressed) {
                findViewById<SeekBar>(R.id.seekbar).progress = pos.toInt()
            }
        }
        val videoWidthObserver = Observer<Int> { value ->
            videoWidth = value
        }
        val videoHeightObserver = Observer<Int> { value ->
            videoHeight = value
        }
        val durationObserver = Observer<Long> { value ->
            duration = value
        }
        // SIZE_CHANGED relays out as rotated when the screen is landscape. PREPARED reads the
        // duration field, so it shows whatever the duration observer stored last.
        val notifyObserver = Observer<Enum<PlayerViewModel.PLAYER_NOTIFY>> { notify ->
            when (notify) {
                PlayerViewModel.PLAYER_NOTIFY.RINGER_MODE_CHANGED ->
                    findViewById<ImageView>(R.id.iv_volumn).setImageResource(if (muted) R.drawable.ic_mute else R.drawable.ic_unmute)
                PlayerViewModel.PLAYER_NOTIFY.COMPLETED -> finish()
                PlayerViewModel.PLAYER_NOTIFY.SIZE_CHANGED ->
                    updateVideoLayout(resources.displayMetrics.widthPixels > resources.displayMetrics.heightPixels)
                PlayerViewModel.PLAYER_NOTIFY.PREPARED -> {
                    findViewById<TextView>(R.id.tv_duration).text = TimeFormatter.formatDuration(duration)
                    findViewById<SeekBar>(R.id.seekbar).max = duration.toInt()
                }
                PlayerViewModel.PLAYER_NOTIFY.ERROR -> {
                    Toast.makeText(this, R.string.play_video_failed, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
        val volumeObserver = Observer<Int> { value ->
            curVolume = value
        }

        viewModel.isMute.observe(this, muteObserver)
        viewModel.playPos.observe(this, positionObserver)
        viewModel.videoWidth.observe(this, videoWidthObserver)
        viewModel.videoHeight.observe(this, videoHeightObserver)
        viewModel.duration.observe(this, durationObserver)
        viewModel.playerNotify.observe(this, notifyObserver)
        viewModel.curVolume.observe(this, volumeObserver)
        initViews()
    }

    /**
     * Lays the video out for the current orientation before the video size is known, which yields
     * wrap_content until SIZE_CHANGED.
     */
    override fun initViews() {
        updateVideoLayout(resources.displayMetrics.run { widthPixels > heightPixels })
        findViewById<GestureSurfaceView>(R.id.textureview).setOperationListener(this)
        findViewById<GestureSurfaceView>(R.id.textureview).surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                LogUtils.debug(tag, "onSurfaceTextureAvailable")
                // With no path the player is never opened.
                if (TextUtils.isEmpty(mDataPath)) return
                // If a texture is already held it is put back on the view and reused; otherwise
                // the new surface is stored. Either way openVideo gets the held texture.
                surfaceTexture?.let { findViewById<TextureView>(R.id.textureview).surfaceTexture = it }
                    ?: run { surfaceTexture = surface }
                viewModel.openVideo(surfaceTexture!!, mDataPath)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
                LogUtils.debug(tag, "onSurfaceTextureSizeChanged")
            }

            // Returning true lets the view release the texture; clearing the field keeps onResume
            // from opening with a released texture.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                LogUtils.debug(tag, "onSurfaceTextureDestroyed")
                surfaceTexture = null
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
            }
        }

        // Dragging only previews the target time in the center panel; the seek happens once, on
        // release.
        findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Clears the label that showVolumeTips may have left, so only the time shows.
                    findViewById<TextView>(R.id.tv_text_type).text = ""
                    findViewById<TextView>(R.id.tv_center_text).text = TimeFormatter.formatDuration(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                findViewById<RelativeLayout>(R.id.layout_center_text).visibility = View.VISIBLE
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                findViewById<RelativeLayout>(R.id.layout_center_text).visibility = View.GONE
                viewModel.seekTo(seekBar!!.progress.toLong())
            }

        })

        findViewById<ImageView>(R.id.iv_volumn).setImageResource(if (muted) R.drawable.ic_mute else R.drawable.ic_unmute)
        // The icon is set at once here and again when the isMute observer fires.
        findViewById<ImageView>(R.id.iv_volumn).setOnClickListener {
            muted = !muted
            viewModel.setMute(muted)
            findViewById<ImageView>(R.id.iv_volumn).setImageResource(if (muted) R.drawable.ic_mute else R.drawable.ic_unmute)
            // Analytics event with no parameters, as for the share, save and rotate events.
            MobclickAgent.onEventObject(this, "vol_video", HashMap())
        }
        findViewById<AppCompatImageView>(R.id.iv_share).setOnClickListener {
            if (mDataPath != null) {
                ShareUtils.shareFile(this, File(mDataPath), "分享小视频")
                MobclickAgent.onEventObject(this, "share_video", HashMap())
            }
        }
        findViewById<AppCompatImageView>(R.id.iv_save).setOnClickListener {
            saveVideoFile()
            MobclickAgent.onEventObject(this, "save_video", HashMap())
        }
        findViewById<AppCompatImageView>(R.id.iv_rotate_right).setOnClickListener {
            rotate(90f, "right_rotate")
        }
        findViewById<AppCompatImageView>(R.id.iv_rotate_left).setOnClickListener {
            rotate(-90f, "left_rotate")
        }
    }

    /**
     * Animates the view's rotation from the stored angle by the given degrees, pausing playback
     * while it runs. The field is updated right after start, so the end listener sees the new
     * angle: from 0 a right turn animates 0 to 90, stores 90, and 90 % 180 != 0 gives the rotated
     * layout.
     */
    private fun rotate(degrees: Float, event: String) {
        ObjectAnimator.ofFloat(findViewById<GestureSurfaceView>(R.id.textureview), "rotation", rotationAngle, rotationAngle + degrees)
            .apply {
                duration = 300
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator?) {
                        viewModel.play()
                        updateVideoLayout(rotationAngle % 180 != 0f)
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                        viewModel.pause()
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                })
            }
            .run {
                start()
            }

        rotationAngle = (rotationAngle + degrees) % 360
        MobclickAgent.onEventObject(this, event, HashMap())
    }

    /**
     * Fits the video to the screen width, or when rotated to the swapped height. On a 1080x1920
     * portrait screen a 1280x720 video gets 1080 x (720*1080/1280 = 607); rotated, the sizes swap
     * to 1920x1080 and it gets (1280*1080/720 = 1920) x 1080, which shows as 1080 by 1920 after
     * the 90 degree turn. Integer division truncates.
     */
    private fun updateVideoLayout(isRotate: Boolean) {

        var screenWidth: Int
        var screenHeight: Int

        resources.displayMetrics.run {
            screenWidth = widthPixels
            screenHeight = heightPixels
        }
        // in portrait, a rotated video is laid out against the swapped screen size
        if (screenWidth <= screenHeight && isRotate) {
            val temp = screenWidth
            screenWidth = screenHeight
            screenHeight = temp
        }

        val textureView: GestureSurfaceView = findViewById(R.id.textureview)

        var params: RelativeLayout.LayoutParams = if (isRotate) {
            if (videoWidth == 0 || videoHeight == 0) {
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            } else {
                RelativeLayout.LayoutParams(videoWidth * screenHeight / videoHeight, screenHeight)
            }
        } else {
            if (videoWidth == 0 || videoHeight == 0) {
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            } else {
                RelativeLayout.LayoutParams(screenWidth, videoHeight * screenWidth / videoWidth)
            }
        }
        // The center rule is added only when a real size was computed; a wrap_content layout gets
        // no rule.
        if (!(params.height == RelativeLayout.LayoutParams.WRAP_CONTENT && params.width == RelativeLayout.LayoutParams.WRAP_CONTENT)) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT, R.id.layout_root)
        }
        textureView.layoutParams = params
    }

    override fun onSingleTap() {
        viewModel.togglePlayPause()
    }

    /**
     * Cancels a pending hide timer so it cannot hide the panel during this new gesture.
     */
    override fun onGestureStart(type: Int) {
        disposable?.dispose()

        // A brightness slide only checks brightness mode. Every other type shows the center text.
        if (type == GestureSurfaceView.TYPE_BRIGHTNESS) {
            if (isAutoBrightness()) {
                requestWriteSettings()
            }
        } else {
            findViewById<RelativeLayout>(R.id.layout_center_text).visibility = View.VISIBLE
        }
    }

    /**
     * Each gesture end starts a new timer, and its subscription replaces the stored one.
     */
    override fun onGestureEnd(type: Int) {
        // hide the center tips two seconds after the gesture ends
        Observable.timer(2, TimeUnit.SECONDS).subscribe(object : io.reactivex.Observer<Long> {
            override fun onNext(t: Long) {
                // the timer emits on a background thread
                runOnUiThread {
                    findViewById<RelativeLayout>(R.id.layout_center_text).visibility = View.GONE
                }
            }

            override fun onSubscribe(d: Disposable) {
                // Kept so onGestureStart can cancel this timer.
                disposable = d
            }

            override fun onComplete() {
            }

            override fun onError(e: Throwable) {
            }
        })
    }

    override fun onVolumeAdjust(percent: Float) {
        viewModel.adjustVolume(percent)
        // Shows the value last delivered by curVolume, which may not yet reflect the
        // adjustment just requested.
        showVolumeTips(curVolume)
    }

    /**
     * Scale gestures are accepted but change nothing.
     */
    override fun onScaleUpdate(percent: Float) {

    }

    /**
     * Leaves the panel visible; hiding it relies on the timer started in onGestureEnd.
     */
    fun showVolumeTips(volume: Int) {
        findViewById<RelativeLayout>(R.id.layout_center_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_text_type).text = getString(R.string.volumn_tips)
        findViewById<TextView>(R.id.tv_center_text).text = volume.toString()
    }
}
