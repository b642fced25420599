package xyz.vellevia.wechatvideomanager

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import xyz.vellevia.wechat_video_manager.R
import xyz.vellevia.wechatvideomanager.PlayerDriver.shadow
import xyz.vellevia.wechatvideomanager.PlayerDriver.touch
import xyz.vellevia.wechatvideomanager.activities.VideoPlayerActivity
import xyz.vellevia.wechatvideomanager.utils.TimeFormatter

/** The old player screen's jobs, each from VideoPlayerActivity started as the old list starts it, then its presenter's rules. */
@RunWith(RobolectricTestRunner::class)
class OldPlayerScreenTest {

    @get:Rule
    val folder = TemporaryFolder()

    lateinit var path: String
    lateinit var controller: ActivityController<VideoPlayerActivity>
    val activity get() = controller.get()
    val video get() = PlayerDriver.textureView(activity)
    val audio get() = AppDriver.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val volume get() = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
    fun <T : View> view(id: Int): T = activity.findViewById(id)
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun setUp() {
        AppDriver.useStorage(folder.root)
        path = AppDriver.video(AppDriver.tencentVideoDir(folder.root), "clip.mp4", 100, 0).path
        // long enough not to end while a test runs: frames drawn while it plays move Robolectric's clock
        PlayerDriver.playable(path, 100_000, 640, 480)
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
    }

    fun start(waitPlaying: Boolean = true) {
        controller = PlayerDriver.start(VideoPlayerActivity::class.java, path, waitPlaying)
    }

    @Test
    fun playsOnceSurfaceIsThereShowsDurationAndPosition() {
        start()
        assertEquals(DataSource.toDataSource(path), shadow.dataSource)
        assertEquals("00:01:40", text(R.id.tv_duration))
        assertEquals(100_000, view<SeekBar>(R.id.seekbar).max)
        val bar = view<SeekBar>(R.id.seekbar)
        idle(2000)
        AppDriver.waitUntil { bar.progress >= 2000 }
        assertEquals(TimeFormatter.formatDuration(bar.progress.toLong()), text(R.id.tv_cur_position))
    }

    @Test
    fun tapPausesAndTapAgainResumes() {
        start()
        touch(video, 0.5f, 0.5f)
        assertEquals(State.PAUSED, shadow.state)
        touch(video, 0.5f, 0.5f)
        assertEquals(State.STARTED, shadow.state)
    }

    @Test
    fun seekBarDragSeeksThereOnRelease() {
        start()
        val bar = view<SeekBar>(R.id.seekbar)
        touch(bar, 0.1f, 0.5f, dx = bar.width * 0.3f, moves = 2, lift = false)
        val target = bar.progress
        assertTrue(shown(R.id.layout_center_text))
        val time = SystemClock.uptimeMillis()
        PlayerDriver.lift(bar)
        // the position has gone on from the target by the time passed since
        assertTrue(target > 50_000 && shadow.currentPositionRaw - target in 0..SystemClock.uptimeMillis() - time)
    }

    @Test
    fun completionClosesTheScreen() {
        start()
        idle(100_000)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unplayableFileToastsAndCloses() {
        path = AppDriver.video(folder.root, "broken.mp4", 100, 0).path
        start(waitPlaying = false)
        AppDriver.waitUntil { activity.isFinishing }
        assertEquals(activity.getString(R.string.play_video_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun volumeIconTogglesMuteAndRingerModeMutes() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        start()
        val icon = view<ImageView>(R.id.iv_volumn)
        fun check(mute: Boolean) {
            assertEquals(mute, shadow.leftVolume == 0f)
            assertEquals(if (mute) R.drawable.ic_mute else R.drawable.ic_unmute, shadowOf(icon.drawable).createdFromResId)
        }
        icon.performClick()
        check(true)
        icon.performClick()
        check(false)
        activity.sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT))
        idle()
        check(true)
    }

    @Test
    fun volumeSlideStepsUpAndTipHides2sAfterLift() {
        val timer = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { timer }
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        start()
        touch(video, 0.75f, 0.8f, dy = -20f, moves = 3)
        assertEquals(13, volume)
        assertEquals(activity.getString(R.string.volumn_tips) + " 13", text(R.id.tv_text_type) + " " + text(R.id.tv_center_text))
        timer.advanceTimeBy(1900, TimeUnit.MILLISECONDS)
        idle()
        assertTrue(shown(R.id.layout_center_text))
        timer.advanceTimeBy(100, TimeUnit.MILLISECONDS)
        idle()
        assertTrue(!shown(R.id.layout_center_text))
    }

    @Test
    fun brightnessSlideInAutoModeAsksWriteSettingsThenSetsManual() {
        val resolver = AppDriver.app.contentResolver
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        start()
        touch(video, 0.25f, 0.8f, dy = -20f, moves = 3)
        idle()
        val req = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_SETTINGS), req.requestedPermissions.toList())
        shadowOf(AppDriver.app).grantPermissions(Manifest.permission.WRITE_SETTINGS)
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
    }

    @Test
    fun shareSendsTheFile() {
        start()
        view<View>(R.id.iv_share).performClick()
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!.endsWith("/video/clip.mp4"))
    }

    @Test
    fun saveCopiesToMoviesWechatVideos() {
        start()
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "WechatVideos/clip.mp4")
        view<View>(R.id.iv_save).performClick()
        assertEquals(100L, copy.length())
        assertEquals("视频已保存到$copy", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rotateTurnsPausedThenPlaysAndRefits() {
        start()
        assertEquals(listOf(320, 240), video.layoutParams.run { listOf(width, height) })
        view<View>(R.id.iv_rotate_left).performClick()
        assertEquals(State.PAUSED, shadow.state)
        idle(300)
        assertEquals(State.STARTED, shadow.state)
        assertEquals(-90f, video.rotation)
        assertEquals(listOf(426, 320), video.layoutParams.run { listOf(width, height) })
        view<View>(R.id.iv_rotate_right).performClick()
        idle(300)
        assertEquals(0f, video.rotation)
        assertEquals(listOf(320, 240), video.layoutParams.run { listOf(width, height) })
    }

    @Test
    fun pictureInPictureHidesControlsKeepsPlayingThenShowsThem() {
        start()
        view<View>(R.id.iv_pip).performClick()
        assertTrue(activity.isInPictureInPictureMode)
        // the system pauses the activity, then tells it the mode changed (Robolectric does not call back)
        controller.pause()
        activity.onPictureInPictureModeChanged(true, Configuration())
        val controls = listOf(R.id.layout_top_options, R.id.layout_controller, R.id.iv_rotate_left, R.id.iv_rotate_right, R.id.iv_pip)
        assertTrue(controls.none { shown(it) })
        assertEquals(State.STARTED, shadow.state)
        activity.onPictureInPictureModeChanged(false, Configuration())
        controller.resume()
        assertTrue(controls.all { shown(it) })
    }

    @Test
    fun newIntentPlaysTheNewPath() {
        start()
        val other = AppDriver.video(folder.root, "other.mp4", 100, 0).path
        PlayerDriver.playable(other, 200_000)
        controller.newIntent(PlayerDriver.intent(VideoPlayerActivity::class.java, other))
        AppDriver.waitUntil { text(R.id.tv_duration) == "00:03:20" }
        assertEquals(DataSource.toDataSource(other), shadow.dataSource)
        assertEquals(State.STARTED, shadow.state)
    }

    @Test
    fun volumeStepsFollowEachSlideAndStayWithin0ToMax() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        start()
        val volumes = listOf(20f to 3, -20f to 2, -20f to 16).map { (dy, moves) ->
            touch(video, 0.75f, 0.5f, dy = dy, moves = moves)
            text(R.id.tv_center_text)
        }
        assertEquals(listOf("0", "2", "15"), volumes)
    }

    @Test
    fun ringerInVibrateAtStartStartsMuted() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        start()
        assertEquals(0f, shadow.leftVolume)
        assertEquals(R.drawable.ic_mute, shadowOf(view<ImageView>(R.id.iv_volumn).drawable).createdFromResId)
    }
}
