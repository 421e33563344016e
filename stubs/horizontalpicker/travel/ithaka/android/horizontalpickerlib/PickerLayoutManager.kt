// Stand-in for HorizontalPicker (travel.ithaka) written for this project (the library isn't
// served): a LinearLayoutManager whose items shrink, and with changeAlpha also fade, the farther
// they are from the middle of the list: at scaleDownDistance times half the list's size or more
// they are scaled by (1 - scaleDownBy). When scrolling stops, the onScrollStopListener (so named
// in the library) gets the item nearest the middle.
package travel.ithaka.android.horizontalpickerlib

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearLayoutManager
import kotlin.math.abs
import kotlin.math.min

class PickerLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    private var changeAlpha = true
    private var scaleDownBy = 0.66f
    private var scaleDownDistance = 0.9f
    private var scrollStopListener: onScrollStopListener? = null

    fun setChangeAlpha(changeAlpha: Boolean) {
        this.changeAlpha = changeAlpha
    }

    fun setScaleDownBy(scaleDownBy: Float) {
        this.scaleDownBy = scaleDownBy
    }

    fun setScaleDownDistance(scaleDownDistance: Float) {
        this.scaleDownDistance = scaleDownDistance
    }

    fun setOnScrollStopListener(onScrollStopListener: onScrollStopListener?) {
        scrollStopListener = onScrollStopListener
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        super.onLayoutChildren(recycler, state)
        scaleChildren()
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int =
        super.scrollHorizontallyBy(dx, recycler, state).also { scaleChildren() }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int =
        super.scrollVerticallyBy(dy, recycler, state).also { scaleChildren() }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            val listener = scrollStopListener ?: return
            val nearest = children().minByOrNull { abs(middleOf(it) - middle()) } ?: return
            listener.selectedView(nearest)
        }
    }

    private fun children() = (0 until childCount).mapNotNull { getChildAt(it) }

    private fun middle() = (if (orientation == HORIZONTAL) width else height) / 2f

    private fun middleOf(child: View) = if (orientation == HORIZONTAL) {
        (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
    } else {
        (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f
    }

    private fun scaleChildren() {
        val fullDistance = scaleDownDistance * middle()
        if (fullDistance <= 0f) return
        for (child in children()) {
            val scale = 1f - scaleDownBy * min(abs(middleOf(child) - middle()), fullDistance) / fullDistance
            child.scaleX = scale
            child.scaleY = scale
            if (changeAlpha) child.alpha = scale
        }
    }

    fun interface onScrollStopListener {
        fun selectedView(view: View)
    }
}
