/*
 * animateRemove and animateAdd only queue holders; nothing moves until runPendingAnimations. At
 * that point the base class first runs its own queued work, then every queued removal and then
 * every addition goes to the subclass hook and into running. The listeners forward start and
 * finish events to RecyclerView and reset the view. The end actions take a holder out of running
 * and report all animations finished once nothing is left. endAnimation cancels a holder's view
 * animation at any stage, and reports a queued holder as finished because it never started.
 */
package xyz.vellevia.wechatvideomanager.animators

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorListener
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * Item animator whose subclasses animate only removals and additions; moves and changes stay
 * DefaultItemAnimator's.
 */
abstract class BaseItemAnimator : DefaultItemAnimator() {

    /**
     * Not read by this class; a subclass can apply it to its animations.
     */
    var interpolator: Interpolator = DecelerateInterpolator()

    private val pendingRemovals = mutableListOf<RecyclerView.ViewHolder>()
    private val pendingAdditions = mutableListOf<RecyclerView.ViewHolder>()
    /**
     * Holders whose subclass animation has started. They leave this list through endAnimation or
     * an end action.
     */
    private val running = mutableListOf<RecyclerView.ViewHolder>()

    protected abstract fun animateRemoveImpl(holder: RecyclerView.ViewHolder)

    protected abstract fun animateAddImpl(holder: RecyclerView.ViewHolder)

    /**
     * Puts an added item where its animation starts.
     */
    protected open fun resetAnimation(holder: RecyclerView.ViewHolder) {}

    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
        // Ending any earlier animation first keeps a holder from sitting in two lists at once.
        // Returning true asks RecyclerView to call runPendingAnimations.
        endAnimation(holder)
        pendingRemovals.add(holder)
        return true
    }

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        endAnimation(holder)
        // The view takes its starting pose now, so it does not show at its final state before the
        // run begins.
        resetAnimation(holder)
        pendingAdditions.add(holder)
        return true
    }

    override fun runPendingAnimations() {
        // Runs the base class's own pending moves and changes. Its remove and add queues stay
        // empty because both methods are overridden here.
        super.runPendingAnimations()
        pendingRemovals.forEach {
            running.add(it)
            animateRemoveImpl(it)
        }
        pendingRemovals.clear()
        pendingAdditions.forEach {
            running.add(it)
            animateAddImpl(it)
        }
        pendingAdditions.clear()
    }

    /**
     * Counts this class's three lists along with the base class's work, so finish reports the end
     * only when every list is empty.
     */
    override fun isRunning(): Boolean =
        super.isRunning() || pendingRemovals.isNotEmpty() || pendingAdditions.isNotEmpty() || running.isNotEmpty()

    override fun endAnimation(item: RecyclerView.ViewHolder) {
        // A pending holder never started, so it is reset and reported as finished here. A running
        // holder is only dropped from running.
        ViewCompat.animate(item.itemView).cancel()
        running.remove(item)
        if (pendingRemovals.remove(item)) {
            ViewStateResetter.reset(item.itemView)
            dispatchRemoveFinished(item)
        }
        if (pendingAdditions.remove(item)) {
            ViewStateResetter.reset(item.itemView)
            dispatchAddFinished(item)
        }
        super.endAnimation(item)
    }

    override fun endAnimations() {
        (pendingRemovals + pendingAdditions + running).forEach { endAnimation(it) }
        super.endAnimations()
    }

    protected fun getRemoveEndAction(holder: RecyclerView.ViewHolder) = Runnable { finish(holder) }

    protected fun getAddEndAction(holder: RecyclerView.ViewHolder) = Runnable { finish(holder) }

    private fun finish(holder: RecyclerView.ViewHolder) {
        running.remove(holder)
        // dispatchAnimationsFinished fires once, after the last holder of every kind ends.
        if (!isRunning) dispatchAnimationsFinished()
    }

    inner class RemoveListener(private val holder: RecyclerView.ViewHolder) : ViewPropertyAnimatorListener {
        override fun onAnimationStart(view: View) {
            dispatchRemoveStarting(holder)
        }

        override fun onAnimationEnd(view: View) {
            // The listener is cleared because the view's animator persists, and a later animation
            // of the recycled view must not call this holder's listener.
            ViewCompat.animate(view).setListener(null)
            ViewStateResetter.reset(view)
            dispatchRemoveFinished(holder)
        }

        override fun onAnimationCancel(view: View) {
            ViewStateResetter.reset(view)
        }
    }

    inner class AddListener(private val holder: RecyclerView.ViewHolder) : ViewPropertyAnimatorListener {
        override fun onAnimationStart(view: View) {
            dispatchAddStarting(holder)
        }

        override fun onAnimationEnd(view: View) {
            ViewCompat.animate(view).setListener(null)
            ViewStateResetter.reset(view)
            dispatchAddFinished(holder)
        }

        override fun onAnimationCancel(view: View) {
            ViewStateResetter.reset(view)
        }
    }
}
