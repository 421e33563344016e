/*
 * Sizes this controller's view to fit its list. visibleHeight gives the parent's height minus the
 * action bar and a unit4 spacing when the bar is shown. updateHeight sums item heights up to that
 * limit, clamps the total, and applies it at once or through a 250 ms decelerating animation.
 * scheduleHeightUpdate runs the same work later.
 */
package app.controller

import android.animation.ValueAnimator
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import com.raltaren.android.R

abstract class RecyclerSyncController : BaseController, RecyclerProvider {
    constructor() : super()

    constructor(args: Bundle) : super(args)

    /**
     * Fallback height for positions with no laid-out view; the default 0 makes such items add
     * nothing.
     */
    open fun getItemHeight(i: Int) = 0

    /**
     * Zero when there is no parent view. Example: a 1000 px parent, a 56 px action bar and a 16 px
     * unit4 give 928.
     */
    val visibleHeight: Int
        get() {
            var h = parentController?.view?.height ?: 0

            if (createViewModel().showBar) {
                activity?.theme?.also { t ->
                    resources?.apply {
                        val tv = TypedValue()
                        // The action bar height is subtracted only when the theme resolves
                        // actionBarSize; unit4 is subtracted either way.
                        if (t.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                            h -= TypedValue.complexToDimensionPixelSize(
                                tv.data,
                                this@RecyclerSyncController.resources!!.displayMetrics,
                            )
                        }
                        h -= getDimension(R.dimen.unit4).toInt()
                    }
                }
            }
            return h
        }

    fun updateHeight(
        animate: Boolean,
        verticalPadding: Int,
        minHeight: Int,
    ) {
        (recyclerView.layoutManager as? LinearLayoutManager)?.also { llm ->
            val visibleHeight = visibleHeight
            var calcHeight = 0
            var i = 0
            val numItems = recyclerView.adapter?.itemCount ?: 0
            var itemView: View? = null
            // Sum item heights until the visible area is filled
            while (calcHeight < visibleHeight && i < numItems) {
                itemView = llm.findViewByPosition(i)
                calcHeight += itemView?.height ?: getItemHeight(i)
                ++i
            }

            // Example with visible 928, padding 32 and minHeight 200: items summing to 600 give
            // 632, items summing to 1000 give 928, and an empty list gives max(32, 200) = 200;
            // minHeight wins even over visibleHeight.
            calcHeight = (calcHeight + verticalPadding)
            calcHeight = kotlin.math.min(visibleHeight, calcHeight)
            calcHeight = kotlin.math.max(calcHeight, minHeight)

            if (animate) {
                // Animates from the current view height, or 0 without a view, writing each frame
                // into the layout params.
                ValueAnimator.ofInt(view?.height ?: 0, calcHeight).also { va ->
                    va.interpolator = DecelerateInterpolator()
                    va.duration = 250
                    va.addUpdateListener {
                        view?.layoutParams?.height = (it.animatedValue as Int)
                        view?.requestLayout()
                    }
                }.start()
            } else {
                calcHeight.also {
                    view?.layoutParams?.height = it
                    view?.requestLayout()
                }
            }
        }
    }

    fun scheduleHeightUpdate(
        animate: Boolean,
        verticalPadding: Int,
        minHeight: Int,
    ) {
        // Measures after a 250 ms delay, when more positions may have laid-out views.
        view?.postDelayed({ updateHeight(animate, verticalPadding, minHeight) }, 250)
    }
}
