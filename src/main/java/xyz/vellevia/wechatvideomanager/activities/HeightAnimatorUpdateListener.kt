/*
 * Drives a view's height from a running float animator, truncating each frame's value to whole
 * pixels. MainActivity uses it to grow and shrink the edit-mode selection bar.
 */
package xyz.vellevia.wechatvideomanager.activities

import android.animation.ValueAnimator
import android.view.View

internal class HeightAnimatorUpdateListener(
    private val view: View
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The cast assumes the animator was built with ofFloat, as buildHeightAnimator does; an
        // int animator would fail here.
        val v = animation.animatedValue as Float
        val lp = view.layoutParams
        lp.height = v.toInt()
        // Reassigning the same params object is what makes the view lay itself out again at the
        // new height.
        view.layoutParams = lp
    }
}
