package xyz.vellevia.wechatvideomanager.ijk_media.custom

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import kotlin.math.abs

/**
 * The video surface. It turns touches into player gestures: a tap, a vertical slide on the left
 * half (brightness) or the right half (volume), and a pinch.
 */
class GestureSurfaceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr) {

    interface GestureOperationListener {
        /** A single tap. */
        fun onSingleTap()

        /** A vertical slide starts: TYPE_BRIGHTNESS or TYPE_VOLUME. */
        fun onGestureStart(type: Int)

        /** The finger is lifted after a slide of the given type. */
        fun onGestureEnd(type: Int)

        /**
         * A volume slide moved: the vertical distance moved over all volume slides so far, as a part
         * of the view's height. Moving up makes it smaller than the last value, also at a slide's start.
         */
        fun onVolumeAdjust(percent: Float)

        /** A pinch, as the scale factor since the last report. */
        fun onScaleUpdate(percent: Float)
    }

    companion object {
        const val TYPE_BRIGHTNESS = 1
        const val TYPE_VOLUME = 2
    }

    private var listener: GestureOperationListener? = null
    private var slideType = 0
    private var volumeLevel = 0f

    fun setOperationListener(listener: GestureOperationListener) {
        this.listener = listener
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            listener?.onSingleTap()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (e1 == null) return false
            if (slideType == 0) {
                // Only a mostly vertical move starts a slide.
                if (abs(e2.y - e1.y) <= abs(e2.x - e1.x)) return false
                slideType = if (e1.x < width / 2f) TYPE_BRIGHTNESS else TYPE_VOLUME
                listener?.onGestureStart(slideType)
            }
            if (slideType == TYPE_VOLUME) {
                // distanceY is the move up since the last report (or since the finger went down)
                volumeLevel -= distanceY / height
                listener?.onVolumeAdjust(volumeLevel)
            }
            return true
        }
    })

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            listener?.onScaleUpdate(detector.scaleFactor)
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        val action = event.actionMasked
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && slideType != 0) {
            listener?.onGestureEnd(slideType)
            slideType = 0
        }
        return true
    }
}
