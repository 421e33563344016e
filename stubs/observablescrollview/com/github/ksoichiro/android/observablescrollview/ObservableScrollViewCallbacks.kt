// Stand-in for Android-ObservableScrollView, written for this project from its callers.
package com.github.ksoichiro.android.observablescrollview

interface ObservableScrollViewCallbacks {
    fun onScrollChanged(scrollY: Int, firstScroll: Boolean, dragging: Boolean)

    fun onDownMotionEvent()

    fun onUpOrCancelMotionEvent(scrollState: ScrollState?)
}
