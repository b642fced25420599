/*
 * Puts a view back to its untransformed state so later animations don't inherit offsets, scale or
 * rotation from earlier ones.
 */
package xyz.vellevia.wechatvideomanager.animators

import android.view.View
import androidx.core.view.ViewCompat

object ViewStateResetter {
    // Restores every transform property of the view to its default state
    fun reset(v: View) {
        ViewCompat.setAlpha(v, 1f)
        ViewCompat.setScaleX(v, 1f)
        ViewCompat.setScaleY(v, 1f)
        ViewCompat.setTranslationX(v, 0f)
        ViewCompat.setTranslationY(v, 0f)
        ViewCompat.setRotation(v, 0f)
        ViewCompat.setRotationX(v, 0f)
        ViewCompat.setRotationY(v, 0f)
        // The pivot goes to the centre: a view measured at 200x100 gets pivot (100, 50), and an
        // unmeasured view gets (0, 0).
        ViewCompat.setPivotX(v, v.measuredWidth / 2f)
        ViewCompat.setPivotY(v, v.measuredHeight / 2f)
        // Clears the interpolator and start delay left on the view's shared animator.
        ViewCompat.animate(v)
            .setInterpolator(null)
            .setStartDelay(0)
    }
}
