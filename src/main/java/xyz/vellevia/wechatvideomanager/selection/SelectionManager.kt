package xyz.vellevia.wechatvideomanager.selection

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

/**
 * Drag selection on a list: after a long press on a row (handlePress), moving the finger over other
 * rows selects every row between the pressed one and the one under the finger, until the finger is
 * lifted.
 */
class SelectionManager : RecyclerView.OnItemTouchListener {

    interface SelectionCallback {
        /**
         * Rows start..end (both included) entered the range (selected) or left it (not selected).
         */
        fun onSelectChanged(first: Int, last: Int, selected: Boolean)
    }

    private var callback: SelectionCallback? = null
    private var active = false
    private var startPosition = RecyclerView.NO_POSITION
    private var endPosition = RecyclerView.NO_POSITION

    fun setSelectionCallback(callback: SelectionCallback) {
        this.callback = callback
    }

    fun handlePress(position: Int) {
        active = true
        startPosition = position
        endPosition = position
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (!active) return false
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
            active = false
            return false
        }
        return true
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val child = rv.findChildViewUnder(e.x, e.y) ?: return
                val position = rv.getChildAdapterPosition(child)
                if (position != RecyclerView.NO_POSITION) moveTo(position)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> active = false
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    /**
     * Both ranges hold the pressed row, so only their ends can differ: the rows between the old
     * and the new end are reported as entering or leaving.
     */
    private fun moveTo(position: Int) {
        if (position == endPosition) return
        val oldLow = min(startPosition, endPosition)
        val oldHigh = max(startPosition, endPosition)
        val newLow = min(startPosition, position)
        val newHigh = max(startPosition, position)
        if (newLow < oldLow) callback?.onSelectChanged(newLow, oldLow - 1, true)
        if (newLow > oldLow) callback?.onSelectChanged(oldLow, newLow - 1, false)
        if (newHigh > oldHigh) callback?.onSelectChanged(oldHigh + 1, newHigh, true)
        if (newHigh < oldHigh) callback?.onSelectChanged(newHigh + 1, oldHigh, false)
        endPosition = position
    }
}
