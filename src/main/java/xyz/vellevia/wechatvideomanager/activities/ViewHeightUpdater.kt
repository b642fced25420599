/*
 * Copies each animated Float, truncated to Int, into the view's layout height, and reassigns
 * layoutParams so the new height gets laid out.
 */
package xyz.vellevia.wechatvideomanager.activities

import android.animation.ValueAnimator
import android.view.View

class ViewHeightUpdater(private val view: View) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator?) {
        val value = animation?.animatedValue as Float
        val layoutParams = view.layoutParams
        layoutParams.height = value.toInt()
        view.layoutParams = layoutParams
    }
}
