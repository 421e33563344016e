/*
 * Moves a toolbar off and back onto the screen as the user scrolls, and keeps the content's top
 * padding matched to the toolbar. Implementers supply the two views, and the interface's default
 * methods forward each call and each scroll callback to the shared ScrollToolbarDefaults object.
 * The state lives only in the toolbar's translationY: 0 means shown, and minus the toolbar height
 * means hidden. When a gesture ends, an upward scroll hides the toolbar and a downward scroll
 * shows it, each with a 250 ms decelerating animation.
 */
package app.controller

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks
import com.github.ksoichiro.android.observablescrollview.ScrollState

/**
 * Only the two views need implementing. The toolbar logic comes from the defaults, so an
 * implementer that overrides one of them changes what the other defaults see.
 */
interface ScrollToolbarHost : ObservableScrollViewCallbacks {
    val contentView: View?
    val toolbarView: View?
    fun hideToolbar(animate: Boolean) = ScrollToolbarDefaults.hideToolbar(this, animate)
    fun showToolbar(animate: Boolean) = ScrollToolbarDefaults.showToolbar(this, animate)
    fun isToolbarShown(): Boolean = ScrollToolbarDefaults.isToolbarShown(this)

    override fun onScrollChanged(scrollY: Int, firstScroll: Boolean, dragging: Boolean) =
        ScrollToolbarDefaults.onScrollChanged(this, scrollY, firstScroll, dragging)

    override fun onDownMotionEvent() = ScrollToolbarDefaults.onDownMotionEvent(this)

    override fun onUpOrCancelMotionEvent(scrollState: ScrollState?) =
        ScrollToolbarDefaults.onUpOrCancelMotionEvent(this, scrollState)

    /**
     * Stateless helpers that read and write the host's views. No flag is kept, so shown or hidden
     * is always worked out again from translationY.
     */
    object ScrollToolbarDefaults {
        // Padding drops to 0 at once, before any animation, so the content takes the freed space
        // while the toolbar is still sliding up.
        fun hideToolbar(host: ScrollToolbarHost, animate: Boolean) {
            host.contentView?.setPadding(0, 0, 0, 0)

            if (!animate) {
                // Parks the toolbar exactly one height above its slot. With height 56 px,
                // translationY becomes -56.
                host.toolbarView?.let { toolbarView ->
                    toolbarView.translationY = -(host.toolbarView?.height?.toFloat() ?: 0.0f)
                }
            } else {
                // Animates from 0 down to minus the height. It always starts at 0, even if the
                // toolbar was partly moved already.
                ValueAnimator.ofFloat(
                    0.0f,
                    -(host.toolbarView?.height?.toFloat() ?: 0.0f)
                ).apply {
                    interpolator = DecelerateInterpolator()
                    duration = 250

                    addUpdateListener { updateHideAnimation(host, it) }

                    start()
                }
            }
        }

        private fun updateHideAnimation(host: ScrollToolbarHost, animator: ValueAnimator) {
            host.toolbarView?.let { toolbarView ->
                toolbarView.translationY = animator.animatedValue as Float
            }
        }

        // Only an exact 0.0f counts as shown, so a toolbar in mid-animation reports not shown. A
        // null toolbar also gives false, because null is never equal to 0.0f.
        fun isToolbarShown(host: ScrollToolbarHost): Boolean {
            return host.toolbarView?.translationY == 0.0f
        }

        fun onDownMotionEvent(host: ScrollToolbarHost) {
        }

        fun onScrollChanged(host: ScrollToolbarHost, scrollY: Int, firstScroll: Boolean, dragging: Boolean) {
        }

        // Hiding is checked first. For DOWN, the second test runs only if the toolbar is not
        // exactly shown, which includes a toolbar caught in the middle of hiding. A null state or
        // any other state changes nothing.
        fun onUpOrCancelMotionEvent(host: ScrollToolbarHost, scrollState: ScrollState?) {
            val shouldHideToolbar = (scrollState == ScrollState.UP) and (host.isToolbarShown())

            if (shouldHideToolbar) {
                host.hideToolbar(animate = true)
            } else {
                val shouldShowToolbar = (!host.isToolbarShown()) and (scrollState == ScrollState.DOWN)
                if (shouldShowToolbar) {
                    host.showToolbar(animate = true)
                }
            }
        }

        // Reserves top padding equal to the toolbar height, for example 56 px, before the toolbar
        // slides back in, so the content sits below it. A null toolbar gives padding 0.
        fun showToolbar(host: ScrollToolbarHost, animate: Boolean) {
            host.contentView?.setPadding(0, host.toolbarView?.height ?: 0, 0, 0)
            if (!animate) {
                host.toolbarView?.translationY = 0.0f
            } else {
                // Runs from minus the height back to 0 over 250 ms, the mirror of the hide
                // animation.
                ValueAnimator.ofFloat(
                    -(host.toolbarView?.height?.toFloat() ?: 0.0f),
                    0.0f
                ).apply {
                    interpolator = DecelerateInterpolator()
                    duration = 250
                    addUpdateListener { updateShowAnimation(host, it) }
                    start()
                }
            }
        }

        private fun updateShowAnimation(host: ScrollToolbarHost, animator: ValueAnimator) {
            host.toolbarView?.let { toolbarView ->
                toolbarView.translationY = animator.animatedValue as Float
            }
        }

        // The branch depends only on isToolbarShown. A toolbar in mid-animation counts as hidden
        // and gets shown.
        fun toggleToolbar(host: ScrollToolbarHost, animate: Boolean) {
            if (host.isToolbarShown()) {
                host.hideToolbar(animate)
            } else {
                host.showToolbar(animate)
            }
        }
    }
}
