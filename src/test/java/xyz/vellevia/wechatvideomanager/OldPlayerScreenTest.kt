/*
 * Each test opens VideoPlayerActivity through the inherited start() on the clip PlayerJobs
 * prepares. It then drives the screen with lifecycle calls on the controller, clicks and
 * PlayerDriver.touch slides. It reads the results from the shared ShadowMediaPlayer, the
 * AudioManager and the views.
 */
package xyz.vellevia.wechatvideomanager

import android.content.res.Configuration
import android.media.AudioManager
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State
import xyz.vellevia.wechat_video_manager.R
import xyz.vellevia.wechatvideomanager.PlayerDriver.shadow
import xyz.vellevia.wechatvideomanager.PlayerDriver.touch
import xyz.vellevia.wechatvideomanager.activities.VideoPlayerActivity

/**
 * The old player screen's jobs: those of PlayerJobs, each from VideoPlayerActivity started as the
 * old list starts it, and picture-in-picture; then its presenter's rules.
 */
class OldPlayerScreenTest : PlayerJobs<VideoPlayerActivity>(VideoPlayerActivity::class.java) {

    @Test
    fun pictureInPictureHidesControlsKeepsPlayingThenShowsThem() {
        start()
        view<View>(R.id.iv_pip).performClick()
        assertTrue(activity.isInPictureInPictureMode)
        // the system pauses the activity, then tells it the mode changed (Robolectric does not call back)
        controller.pause()
        // The assertion two lines down needs the player still STARTED although onPause has just
        // run, so the screen may not stop playback on pause while in picture-in-picture mode.
        activity.onPictureInPictureModeChanged(true, Configuration())
        val controls = listOf(R.id.layout_top_options, R.id.layout_controller, R.id.iv_rotate_left, R.id.iv_rotate_right, R.id.iv_pip)
        assertTrue(controls.none { shown(it) })
        assertEquals(State.STARTED, shadow.state)
        activity.onPictureInPictureModeChanged(false, Configuration())
        controller.resume()
        assertTrue(controls.all { shown(it) })
    }

    @Test
    fun volumeStepsFollowEachSlideAndStayWithin0ToMax() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        start()
        // Each slide starts at 0.75 of the width, the volume side, and the volume is read after
        // every lift. Starting at 1, three 20 px moves down give 1-3, clamped to 0. Two moves up
        // give 2. Sixteen moves up give 18, clamped to the stream's maximum of 15. So each 20 px
        // move is one step, counted from the volume when the slide starts.
        val volumes = listOf(20f to 3, -20f to 2, -20f to 16).map { (dy, moves) ->
            touch(video, 0.75f, 0.5f, dy = dy, moves = moves)
            text(R.id.tv_center_text)
        }
        assertEquals(listOf("0", "2", "15"), volumes)
    }

    @Test
    fun ringerInVibrateAtStartStartsMuted() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        // Vibrate mode alone must mute playback, although the music stream is at 5.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        start()
        assertEquals(0f, shadow.leftVolume)
        assertEquals(R.drawable.ic_mute, shadowOf(view<ImageView>(R.id.iv_volumn).drawable).createdFromResId)
    }
}
