/*
 * Holds the fixture and tests shared by both player screens. Before each test, a 100-byte clip is
 * written under the Tencent video folder of a fresh temporary root and registered with the
 * simulated media player as 100 s long at 640×480. start() opens the subclass's screen class on
 * that clip through PlayerDriver, and the helpers read views of the current activity. Time is
 * stepped by hand, through the main looper and through RxJava schedulers swapped in by tickClock
 * or by a test. tearDown undoes those swaps and closes any activity still alive, so no test sees
 * another's state.
 */
package xyz.vellevia.wechatvideomanager

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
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
import xyz.vellevia.wechatvideomanager.utils.TimeFormatter

/**
 * The jobs both player screens do (PlayerActivity and its older twin VideoPlayerActivity), each
 * from the screen started as its list starts it. PlayerScreenTest and OldPlayerScreenTest run them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PlayerJobs<A : Activity>(private val screen: Class<A>) {

    /**
     * A fresh root per test, so files written by one test, such as broken.mp4 or other.mp4, never
     * reach the next.
     */
    @get:Rule
    val folder = TemporaryFolder()

    lateinit var path: String
    lateinit var controller: ActivityController<A>
    val activity get() = controller.get()
    val video get() = PlayerDriver.textureView(activity)
    val audio get() = AppDriver.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    fun <T : View> view(id: Int): T = activity.findViewById(id)
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    /**
     * Advances the main looper's clock by ms and runs what falls due; with 0 it runs only what is
     * already due.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun setUp() {
        AppDriver.useStorage(folder.root)
        // The clip lives under tencentVideoDir because the share test expects its content URI to
        // run through Tencent/MicroMsg/USER_DIR/video.
        path = AppDriver.video(AppDriver.tencentVideoDir(folder.root), "clip.mp4", 100, 0).path
        // 100_000 ms is why the duration reads 00:01:40 and the seek bar's max is 100000. On the
        // default 320 px wide portrait screen, 640×480 fits as 320×240.
        PlayerDriver.playable(path, 100_000, 640, 480)
    }

    @After
    fun tearDown() {
        // Undoes the scheduler handlers set by tickClock or by a test, which would otherwise stay
        // in place for later tests.
        RxJavaPlugins.reset()
        // isInitialized covers tests that fail before start(), and isDestroyed covers a test that
        // has already destroyed the activity itself.
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
    }

    /**
     * Pass false for a file that never plays, or the wait for playback would never end.
     */
    fun start(waitPlaying: Boolean = true) {
        controller = PlayerDriver.start(screen, path, waitPlaying)
    }

    /** The position ticks then run on this clock, subscribed at once. */
    fun tickClock() = TestScheduler().also { clock ->
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Called before start() in these tests, so the screen's timers are built on these
        // schedulers. IO work then runs at once on the calling thread, and computation work runs
        // only when the test advances clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
    }

    @Test
    fun playShowsDurationFollowsPositionKeepsScreenOn() {
        start()
        assertEquals("00:01:40", text(R.id.tv_duration))
        assertEquals(100_000, view<SeekBar>(R.id.seekbar).max)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val bar = view<SeekBar>(R.id.seekbar)
        // Runs the main looper for 3 s of playback, so the position shown has moved past 3000 ms
        // before the label is compared with the bar.
        idle(3000)
        AppDriver.waitUntil { bar.progress >= 3000 }
        assertEquals(TimeFormatter.formatDuration(bar.progress.toLong()), text(R.id.tv_cur_position))
    }

    @Test
    fun positionIsShownTwiceASecond() {
        val clock = tickClock()
        start()
        var shown = 0
        // Counted only from here, so the updates made during start() are not included.
        view<TextView>(R.id.tv_cur_position).doAfterTextChanged { shown++ }
        // One second of ticks giving 2 label changes means the position is written every 500 ms.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        idle()
        assertEquals(2, shown)
    }

    @Test
    fun tapPausesAndTapAgainResumes() {
        start()
        // touch lifts and then idles 400 ms, so the two taps count as separate single taps, not a
        // double tap.
        touch(video, 0.5f, 0.5f)
        assertEquals(State.PAUSED, shadow.state)
        val focus = shadowOf(audio).lastAudioFocusRequest
        touch(video, 0.5f, 0.5f)
        assertEquals(State.STARTED, shadow.state)
        // playing again takes back the audio focus that the pause gave up
        assertNotSame(focus, shadowOf(audio).lastAudioFocusRequest)
    }

    @Test
    fun seekBarDragShowsTargetAndSeeksThereOnRelease() {
        val clock = tickClock()
        start()
        val bar = view<SeekBar>(R.id.seekbar)
        // The finger goes down at 0.1 of the bar's width and moves twice by 0.3 of it. It stays
        // held at 0.7, which lands past the 50 s mark checked at the end.
        touch(bar, 0.1f, 0.5f, dx = bar.width * 0.3f, moves = 2, lift = false)
        val target = bar.progress
        // Ticks that fall due while the thumb is held must not move it.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        idle(100)
        assertEquals(target, bar.progress) // position ticks leave the held thumb alone
        assertTrue(shown(R.id.layout_center_text))
        assertEquals(TimeFormatter.formatDuration(target.toLong()), text(R.id.tv_center_text))
        // Releasing the thumb seeks. Playback then continues from the target, so the raw position
        // lies between target and target + 10 s.
        PlayerDriver.lift(bar)
        assertTrue(!shown(R.id.layout_center_text))
        // played on from the target (unseeked it would be a few seconds in)
        assertTrue(target > 50_000 && shadow.currentPositionRaw - target in 0 until 10_000)
    }

    @Test
    fun completionClosesTheScreen() {
        start()
        // Runs the looper through the whole 100 s duration, so playback completes.
        idle(100_000)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unplayableFileToastsAndCloses() {
        // Not registered through PlayerDriver.playable, so the simulated player has no media info
        // for it and playback never starts; hence waitPlaying = false.
        path = AppDriver.video(folder.root, "broken.mp4", 100, 0).path
        start(waitPlaying = false)
        AppDriver.waitUntil { activity.isFinishing }
        assertEquals(activity.getString(R.string.play_video_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun volumeIconAndRingerModeMute() {
        // The volume starts at 5 so that unmuting is told apart from a zero stream. The mute state
        // is read from the player's left volume and the icon's source resource.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        start()
        val icon = view<ImageView>(R.id.iv_volumn)
        fun ringer(mode: Int) {
            activity.sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, mode))
            idle()
        }
        fun check(mute: Boolean) {
            assertEquals(mute, shadow.leftVolume == 0f)
            assertEquals(if (mute) R.drawable.ic_mute else R.drawable.ic_unmute, shadowOf(icon.drawable).createdFromResId)
        }
        icon.performClick()
        check(true)
        icon.performClick()
        check(false)
        // Silent and vibrate both mute playback; normal undoes it.
        ringer(AudioManager.RINGER_MODE_SILENT)
        check(true)
        ringer(AudioManager.RINGER_MODE_NORMAL)
        check(false)
        ringer(AudioManager.RINGER_MODE_VIBRATE)
        check(true)
    }

    @Test
    fun volumeSlideStepsUpAndTipHides2sAfterLift() {
        val timer = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { timer }
        // Three 20 px moves up from 10, one step each, give 13.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        start()
        touch(video, 0.75f, 0.8f, dy = -20f, moves = 3)
        assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(activity.getString(R.string.volumn_tips) + " 13", text(R.id.tv_text_type) + " " + text(R.id.tv_center_text))
        // At 1.9 s after the lift the tip is still shown; at 2.0 s it is gone.
        timer.advanceTimeBy(1900, TimeUnit.MILLISECONDS)
        assertTrue(shown(R.id.layout_center_text))
        timer.advanceTimeBy(100, TimeUnit.MILLISECONDS)
        assertTrue(!shown(R.id.layout_center_text))
    }

    @Test
    fun brightnessSlideInAutoModeAsksWriteSettingsThenSetsManual() {
        val resolver = AppDriver.app.contentResolver
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        start()
        // Starts at 0.25 of the width, the brightness side, with the system in automatic
        // brightness.
        touch(video, 0.25f, 0.8f, dy = -20f, moves = 3)
        idle()
        val req = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_SETTINGS), req.requestedPermissions.toList())
        shadowOf(AppDriver.app).grantPermissions(Manifest.permission.WRITE_SETTINGS)
        // The result is delivered by hand, as Robolectric does not call it back; only after the
        // grant does the mode become manual.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
    }

    @Test
    fun shareOpensChooserWithSendOfTheFile() {
        start()
        view<View>(R.id.iv_share).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file provider maps external storage to the path segment "external", so the URI
        // carries the file's path relative to that root.
        assertEquals("content://xyz.vellevia.wechat_video_manager.fileprovider/external/Tencent/MicroMsg/" +
            "${AppDriver.USER_DIR}/video/clip.mp4", uri.toString())
    }

    @Test
    fun saveCopiesToMoviesWechatVideosAndOverwrites() {
        start()
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "WechatVideos/clip.mp4")
        view<View>(R.id.iv_save).performClick()
        // The copy has the clip's 100 bytes. The second save, made after the source was rewritten,
        // must replace the copy rather than be skipped.
        assertEquals(100L, copy.length())
        File(path).writeText("second")
        view<View>(R.id.iv_save).performClick()
        assertEquals("second", copy.readText())
        // The toast ends with the copy's full path.
        assertEquals("视频已保存到$copy", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rotateTurnsPausedThenPlaysAndRefits() {
        start()
        // A 640×480 video fits the 320 px width as 320×240.
        assertEquals(listOf(320, 240), video.layoutParams.run { listOf(width, height) })
        view<View>(R.id.iv_rotate_right).performClick()
        assertEquals(State.PAUSED, shadow.state)
        // Playback is paused during the turn and is running again 300 ms later.
        idle(300)
        assertEquals(State.STARTED, shadow.state)
        assertEquals(90f, video.rotation)
        // Turned by 90°, the frame is 480 wide and 640 tall on screen. Fitting the 320 px width
        // gives 426.67 px of height, stored as 426, and the view's own width and height are
        // swapped, hence 426×320.
        assertEquals(listOf(426, 320), video.layoutParams.run { listOf(width, height) })
        view<View>(R.id.iv_rotate_left).performClick()
        idle(300)
        assertEquals(0f, video.rotation)
        assertEquals(listOf(320, 240), video.layoutParams.run { listOf(width, height) })
    }

    @Test
    fun leavingPausesNewIntentPlaysNewPathDestroyReleases() {
        start()
        controller.pause()
        assertEquals(State.PAUSED, shadow.state)
        controller.resume()
        val other = AppDriver.video(folder.root, "other.mp4", 100, 0).path
        PlayerDriver.playable(other, 20_000)
        // The other clip is registered as 20 s long, so a duration of 00:00:20 shows that the new
        // path was opened on the same player.
        controller.newIntent(PlayerDriver.intent(screen, other))
        AppDriver.waitUntil { text(R.id.tv_duration) == "00:00:20" }
        assertEquals(DataSource.toDataSource(other), shadow.dataSource)
        assertEquals(State.STARTED, shadow.state)
        controller.pause().stop().destroy()
        // END means the player was released on destroy.
        assertEquals(State.END, shadow.state)
    }
}
