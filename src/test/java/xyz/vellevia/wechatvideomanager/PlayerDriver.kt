package xyz.vellevia.wechatvideomanager

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import xyz.vellevia.wechat_video_manager.R

/**
 * Drives a player screen (PlayerActivity, VideoPlayerActivity: same layout ids, GestureSurfaceView
 * and IjkMediaPlayer stand-in, which plays through android.media.MediaPlayer, simulated here).
 */
object PlayerDriver {

    /** The MediaPlayer the stand-in made last. */
    var player: MediaPlayer? = null
    val shadow: ShadowMediaPlayer get() = shadowOf(player)

    /** Makes path a playable video of that length; a frame size given is reported 1 ms into playback, as a decoder would. */
    fun playable(path: String, durationMs: Int = 10_000, width: Int = 0, height: Int = 0) {
        val info = ShadowMediaPlayer.MediaInfo(durationMs, 0)
        if (width > 0) info.scheduleEventAtOffset(1) { mp, _ ->
            ReflectionHelpers.getField<MediaPlayer.OnVideoSizeChangedListener>(mp, "mOnVideoSizeChangedListener")
                .onVideoSizeChanged(mp, width, height)
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info)
    }

    /** The intent the list starts a player with. */
    fun intent(cls: Class<out Activity>, path: String): Intent =
        Intent(AppDriver.app, cls).putExtra("key_data_path", path)

    /** Starts the screen on path, lays it out, gives it its surface and waits until playback has started (1 ms in). */
    fun <T : Activity> start(cls: Class<T>, path: String, waitPlaying: Boolean = true): ActivityController<T> {
        player = null
        ShadowMediaPlayer.setCreateListener { mp, _ -> player = mp }
        val controller = Robolectric.buildActivity(cls, intent(cls, path)).setup()
        val activity = controller.get()
        layout(activity)
        val view = textureView(activity)
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), view.width, view.height)
        if (waitPlaying) AppDriver.waitUntil { player?.isPlaying == true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        layout(activity)
        return controller
    }

    fun textureView(activity: Activity): TextureView = activity.findViewById(R.id.textureview)

    /** Measures and lays out the window at the screen's size, as the system does before drawing. */
    fun layout(activity: Activity) {
        val metrics = activity.resources.displayMetrics
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
    }

    private var down = 0L
    private var time = 0L
    private var fx = 0f
    private var fy = 0f

    /**
     * A finger put down on the view at (x, y) (parts of its width and height) and moved `moves`
     * times by (dx, dy) pixels; then lifted, unless `lift` is false.
     */
    fun touch(view: View, x: Float, y: Float, dx: Float = 0f, dy: Float = 0f, moves: Int = 0, lift: Boolean = true) {
        down = SystemClock.uptimeMillis()
        time = down
        fx = x * view.width
        fy = y * view.height
        send(view, MotionEvent.ACTION_DOWN)
        repeat(moves) {
            fx += dx
            fy += dy
            send(view, MotionEvent.ACTION_MOVE)
        }
        if (lift) lift(view)
    }

    /** Lifts the finger, then lets more time pass than a double tap takes. */
    fun lift(view: View) {
        send(view, MotionEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    private fun send(view: View, action: Int) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, fx, fy, 0))
        time += 10
    }
}
