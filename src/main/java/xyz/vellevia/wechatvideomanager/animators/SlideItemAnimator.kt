/*
 * Item animator that slides removed items out to the left and added items in from the left. Both
 * moves span the root view's width, and durations, interpolator, listeners and end actions come
 * from BaseItemAnimator.
 */
package xyz.vellevia.wechatvideomanager.animators

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

class SlideItemAnimator : BaseItemAnimator() {

    override fun animateRemoveImpl(holder: RecyclerView.ViewHolder) {
        val view = holder.itemView
        // A full root-view width is used so the row fully leaves the screen whatever its own size.
        ViewCompat.animate(view)
            .translationX(-view.rootView.width.toFloat())
            .setDuration(removeDuration)
            .setInterpolator(interpolator)
            .setListener(RemoveListener(holder))
            .withEndAction(getRemoveEndAction(holder))
            .start()
    }

    // Moves the item off-screen to the left before it slides in
    override fun resetAnimation(holder: RecyclerView.ViewHolder) {
        ViewCompat.setTranslationX(holder.itemView, -holder.itemView.rootView.width.toFloat())
    }

    override fun animateAddImpl(holder: RecyclerView.ViewHolder) {
        // Starts from the offset set by resetAnimation and ends at 0, the resting position, so
        // resetAnimation must run first.
        ViewCompat.animate(holder.itemView)
            .translationX(0f)
            .setDuration(addDuration)
            .setInterpolator(interpolator)
            .setListener(AddListener(holder))
            .withEndAction(getAddEndAction(holder))
            .start()
    }
}
