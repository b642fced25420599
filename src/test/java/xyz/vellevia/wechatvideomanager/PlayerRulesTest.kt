/*
 * Opens PlayerActivity on a 10 s, 640×480 clip in a fresh temporary folder. It checks volume
 * clamping and the video's fit on a landscape screen, and calls TimeFormatter directly.
 */
package xyz.vellevia.wechatvideomanager

import android.content.Context
import android.media.AudioManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import xyz.vellevia.wechat_video_manager.R
import xyz.vellevia.wechatvideomanager.activities.PlayerActivity
import xyz.vellevia.wechatvideomanager.utils.TimeFormatter

/** The rules the player screen's jobs rest on, where the job tests do not reach them. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {

    @get:Rule
    val folder = TemporaryFolder()

    fun start(): PlayerActivity {
        AppDriver.useStorage(folder.root)
        val path = AppDriver.video(folder.root, "clip.mp4", 100, 0).path
        PlayerDriver.playable(path, 10_000, 640, 480)
        return PlayerDriver.start(PlayerActivity::class.java, path).get()
    }

    @Test
    fun volumeStepsFollowEachSlideAndStayWithin0ToMax() {
        val audio = AppDriver.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        val activity = start()
        val video = PlayerDriver.textureView(activity)
        // From 1: three moves down give 0, then two up give 2, two more give 4, and twelve more
        // give 16, clamped to the maximum of 15.
        val volumes = listOf(20f to 3, -20f to 2, -20f to 2, -20f to 12).map { (dy, moves) ->
            PlayerDriver.touch(video, 0.75f, 0.5f, dy = dy, moves = moves)
            activity.findViewById<TextView>(R.id.tv_center_text).text.toString()
        }
        assertEquals(listOf("0", "2", "4", "15"), volumes)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    @Config(qualifiers = "land")
    fun unturnedVideoOnLandscapeScreenFillsTheHeight() {
        val video = PlayerDriver.textureView(start())
        // The landscape screen is 320 px high. Fitting 640×480 to that height gives a width of
        // 640·320/480 = 426.67, stored as 426.
        assertEquals(listOf(426, 320), video.layoutParams.run { listOf(width, height) })
    }

    @Test
    fun timeFormatterPadsHoursMinutesSecondsAndDropsMilliseconds() {
        assertEquals("00:00:00", TimeFormatter.formatDuration(999))
        // 3_725_999 ms is 3725 s plus 999 ms, that is 1 h 2 min 5 s, with the milliseconds
        // dropped. 360_000_000 ms is 100 h, so hours are not capped at two digits.
        assertEquals("01:02:05", TimeFormatter.formatDuration(3_725_999))
        assertEquals("100:00:00", TimeFormatter.formatDuration(360_000_000))
    }
}
