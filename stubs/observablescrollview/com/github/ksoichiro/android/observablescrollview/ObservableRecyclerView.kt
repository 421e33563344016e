// Stand-in for Android-ObservableScrollView's ObservableRecyclerView on the AndroidX RecyclerView,
// written for this project from its callers.
package com.github.ksoichiro.android.observablescrollview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that tells its callbacks how far it has scrolled and which way a touch moved it.
 */
open class ObservableRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    /**
     * The library works scrollY out from the first visible child's position and the heights of the
     * children already passed; this stub sums each onScrolled dy instead.
     */
    private var callbacks: ObservableScrollViewCallbacks? = null
    private var scrollY = 0
    private var downScrollY = 0
    private var dragging = false
    private var firstScroll = false

    fun setScrollViewCallbacks(listener: ObservableScrollViewCallbacks?) {
        callbacks = listener
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        scrollY += dy
        callbacks?.onScrollChanged(scrollY, firstScroll, dragging)
        firstScroll = false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                firstScroll = true
                downScrollY = scrollY
                callbacks?.onDownMotionEvent()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                val state = when {
                    scrollY > downScrollY -> ScrollState.UP
                    scrollY < downScrollY -> ScrollState.DOWN
                    else -> ScrollState.STOP
                }
                callbacks?.onUpOrCancelMotionEvent(state)
            }
        }
        return super.onTouchEvent(e)
    }
}
