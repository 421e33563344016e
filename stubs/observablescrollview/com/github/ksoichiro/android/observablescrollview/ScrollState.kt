// Stand-in for Android-ObservableScrollView (the served 1.6.0 is built on the old support RecyclerView),
// written for this project from its callers.
package com.github.ksoichiro.android.observablescrollview

/** Which way the content was scrolled during a touch: UP when the finger moved up (scrollY grew). */
enum class ScrollState {
    STOP,
    UP,
    DOWN
}
