package app.controller

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks
import com.github.ksoichiro.android.observablescrollview.ScrollState

/**
 * Both the scroll callbacks and the toolbar actions route through this host, so the defaults below
 * can be shared by any implementer.
 */
interface ScrollToolbarHost : ObservableScrollViewCallbacks {
    fun getContentView(): View?
    fun getToolbarView(): View?
    fun hideToolbar(animate: Boolean)
    fun showToolbar(animate: Boolean)
    fun isToolbarShown(): Boolean

    object ScrollToolbarDefaults {
        fun hideToolbar(host: ScrollToolbarHost, animate: Boolean) {
            // Content padding drops to zero so it fills the space the toolbar vacates.
            host.getContentView()?.setPadding(0, 0, 0, 0)

            if (!animate) {
                host.getToolbarView()?.let { toolbarView ->
                    toolbarView.translationY = -(host.getToolbarView()?.height?.toFloat() ?: 0.0f)
                }
            } else {
                // Slides from 0 to minus the toolbar height over 250 ms. The height is read once,
                // when the animation starts.
                ValueAnimator.ofFloat(
                    0.0f,
                    -(host.getToolbarView()?.height?.toFloat() ?: 0.0f)
                ).apply {
                    interpolator = DecelerateInterpolator()
                    duration = 250

                    addUpdateListener { updateHideAnimation(host, it) }

                    start()
                }
            }
        }

        private fun updateHideAnimation(host: ScrollToolbarHost, animator: ValueAnimator) {
            host.getToolbarView()?.let { toolbarView ->
                toolbarView.translationY = animator.animatedValue as Float
            }
        }

        fun isToolbarShown(host: ScrollToolbarHost): Boolean {
            // Only an exact 0 counts as shown, so a toolbar mid-animation, or a missing toolbar
            // view, reads as hidden.
            return host.getToolbarView()?.translationY == 0.0f
        }

        fun onDownMotionEvent(host: ScrollToolbarHost) {
        }

        fun onScrollChanged(host: ScrollToolbarHost, scrollY: Int, firstScroll: Boolean, dragging: Boolean) {
        }

        fun onUpOrCancelMotionEvent(host: ScrollToolbarHost, scrollState: ScrollState) {
            // Upward scroll hides a shown toolbar. Downward scroll shows a hidden one. Any other
            // state leaves it alone.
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

        fun showToolbar(host: ScrollToolbarHost, animate: Boolean) {
            // Top padding equals the toolbar height so content starts below it; with no toolbar
            // view it is 0.
            host.getContentView()?.setPadding(0, host.getToolbarView()?.height ?: 0, 0, 0)
            if (!animate) {
                host.getToolbarView()?.translationY = 0.0f
            } else {
                ValueAnimator.ofFloat(
                    -(host.getToolbarView()?.height?.toFloat() ?: 0.0f),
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
            host.getToolbarView()?.let { toolbarView ->
                toolbarView.translationY = animator.animatedValue as Float
            }
        }

        fun toggleToolbar(host: ScrollToolbarHost, animate: Boolean) {
            if (host.isToolbarShown()) {
                host.showToolbar(animate)
            } else {
                host.hideToolbar(animate)
            }
        }
    }
}
