/*
 * Hosts two Conductor child routers inside one inflated layout: a content router for the main
 * stack and a modal router layered over it, with a sync bar below. Every completed content change
 * and every view-state restore passes the top content controller to updateToolbar. That method
 * sets the title, the custom title view, the right button and the back arrow from that
 * controller's view model, and slides the content container's top margin in or out to match the
 * bar. The container's bottom margin is animated separately to reveal or hide the sync bar.
 * Coroutines launched from this controller run on the main thread until onDestroy cancels their
 * shared job.
 */
package app.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import app.permission.PermissionActivity
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.raltaren.android.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.UUID
import kotlin.coroutines.CoroutineContext

open class ContainerController :
    Controller,
    ControllerChangeHandler.ControllerChangeListener,
    CoroutineScope {
    constructor() : super()

    constructor(args: Bundle) : super(args)

    init {
        // onViewCreated runs right after onCreateView, before the view state is restored.
        addLifecycleListener(object : LifecycleListener() {
            override fun postCreateView(controller: Controller, view: View) {
                onViewCreated(view)
            }
        })
    }

    /**
     * Empty by default; subclasses override it, and the postCreateView listener calls it for each
     * new view this controller builds.
     */
    open fun onViewCreated(view: View) {}

    /**
     * A random per-instance tag marks the custom title view this container adds to the toolbar, so
     * updateToolbar can find and remove that view before adding the next one.
     */
    private val tag = UUID.randomUUID().toString()
    /**
     * Set to false right after a view is created, so the first toolbar update after inflation is
     * applied without animation; onChangeCompleted sets it back to true after using it.
     */
    private var animateNext = true

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings; their
     * failures go to the ErrorHandler instead.
     */
    private val job = SupervisorJob()
    private val exceptionHandler: CoroutineExceptionHandler =
        ErrorHandler(
            this,
        )

    /**
     * With the main dispatcher and the shared job, launched work runs on the UI thread and is
     * cancelled as a whole in onDestroy.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main + exceptionHandler

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * Both containers are assigned in onCreateView; the router getters and margin helpers below
     * throw if they are used before that.
     */
    protected lateinit var container: FrameLayout
    protected lateinit var modalContainer: FrameLayout
    lateinit var syncBar: View

    /**
     * Looked up on each access through getChildRouter rather than stored.
     */
    protected val contentRouter: Router
        get() = getChildRouter(container)

    val modalRouter: Router
        get() = getChildRouter(modalContainer)

    /**
     * Null while there is no view, so every toolbar call below uses ?. and does nothing in that
     * state.
     */
    protected val toolbar: Toolbar?
        get() {
            return view?.findViewById(R.id.toolbar)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
    ): View {
        val view = inflater.inflate(R.layout.controller_container, container, false)

        this.container = view.findViewById(R.id.child_controller)
        modalContainer = view.findViewById(R.id.modal_controller)
        syncBar = view.findViewById(R.id.sync_bar)
        // The next toolbar update after this inflation, for example when the content stack is
        // first set or restored, skips the margin animation.
        animateNext = false
        // Only the content router is observed, so modal pushes and pops never change the toolbar.
        contentRouter.addChangeListener(this)
        // Allows the modal router to pop its last controller, so the modal layer can become empty
        // again, as popModalIfPresent expects.
        modalRouter.setPopsLastView(true)

        return view
    }

    override fun onChangeStarted(
        to: Controller?,
        from: Controller?,
        isPush: Boolean,
        container: ViewGroup,
        handler: ControllerChangeHandler,
    ) {
    }

    override fun onChangeCompleted(
        to: Controller?,
        from: Controller?,
        isPush: Boolean,
        container: ViewGroup,
        handler: ControllerChangeHandler,
    ) {
        // Only a non-null destination updates the toolbar; the first such update after
        // onCreateView is unanimated, and every later one is animated.
        if (to != null) {
            updateToolbar(to, animateNext)
            animateNext = true
        }
    }

    override fun onRestoreViewState(
        view: View,
        savedViewState: Bundle,
    ) {
        super.onRestoreViewState(view, savedViewState)
        // A restored view gets its toolbar from the top of the content backstack, without
        // animation; an empty backstack leaves the toolbar as it is.
        val next = contentRouter.backstack.lastOrNull()?.controller()
        if (next != null) {
            updateToolbar(next, false)
        }
    }

    /**
     * Only BaseController screens change the title, the title view, the right button and the top
     * margin; the back arrow and the ToolbarAware callback apply to any controller. Subclasses
     * override it and call super first.
     */
    open fun updateToolbar(
        next: Controller,
        animate: Boolean,
    ) {
        if (next is BaseController) {
            val rightButton: ImageButton? = toolbar?.findViewById(R.id.right_button)
            // Removes the previous custom title view, found by this container's tag, so title
            // views do not pile up across navigations.
            toolbar?.findViewWithTag<View>(this.tag)?.let {
                toolbar?.removeView(it)
            }

            // When the bar is shown, a custom title layout replaces the text title; otherwise the
            // title text is set unless skipTitle is true, in which case the previous title stays.
            if (next.createViewModel().showBar) {
                val customTitleLayout = next.createViewModel().customTitleLayout
                if (customTitleLayout != null) {
                    toolbar?.title = null
                    // Inflated without attaching and then added by hand, so the tag is set before
                    // it enters the toolbar; the screen receives the view through
                    // ViewAttachListener.
                    activity?.layoutInflater?.inflate(customTitleLayout, toolbar, false)?.let {
                        it.tag = tag
                        toolbar?.addView(it)
                        if (next is ViewAttachListener) {
                            next.onTitleViewInflated(it)
                        }
                    }
                } else if (!next.createViewModel().skipTitle) {
                    toolbar?.title = next.createViewModel().title
                }
                // The margin only grows while it is zero, so repeated pushes of screens that show
                // the bar do not restart the slide-in.
                if (!hasTopMargin()) {
                    animateTopMargin(animate)
                }

                if (rightButton != null) {
                    // showHome turns the right button into a close button that pops the whole
                    // content stack back to its root.
                    if (next.createViewModel().showHome) {
                        rightButton.setImageResource(R.drawable.ic_close_white_24dp)
                        rightButton.visibility = View.VISIBLE
                        rightButton.setOnClickListener { contentRouter.popToRoot() }
                    } else {
                        rightButton.visibility = View.GONE
                        rightButton.setImageDrawable(null)
                        rightButton.setOnClickListener(null)
                    }
                }
            } else if (!next.createViewModel().showBar && hasTopMargin()) {
                toolbar?.title = null
                collapseTopMargin(animate)
                rightButton?.visibility = View.GONE
                rightButton?.setImageDrawable(null)
                rightButton?.setOnClickListener(null)
            }
        }

        // The back arrow appears only with more than one content screen; a click first offers back
        // to the top controller and pops only when that controller does not handle it.
        if (contentRouter.backstackSize > 1) {
            toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            toolbar?.setNavigationOnClickListener {
                if (!currentController.handleBack()) {
                    contentRouter.popCurrentController()
                }
            }
        } else {
            toolbar?.navigationIcon = null
        }

        if (next is ToolbarAware) {
            next.onToolbarUpdated()
        }
    }

    /**
     * Shrinks the top margin from the action bar height to zero over 250 ms, or sets it to zero at
     * once when animate is false. If the activity is not a PermissionActivity, the height is 0.
     */
    fun collapseTopMargin(animate: Boolean) {
        if (animate) {
            val actionBarHeight =
                (activity as? PermissionActivity)?.getActionBarHeight() ?: 0

            object : Animation() {
                override fun applyTransformation(
                    interpolatedTime: Float,
                    t: Transformation,
                ) {
                    // Example: with a 56 px bar, interpolatedTime 0.25 gives a margin of 42, and
                    // 1.0 gives 0.
                    setTopMargin((actionBarHeight * (1 - interpolatedTime)).toInt())
                }
            }.apply {
                duration = 250
            }.let { container.startAnimation(it) }
        } else {
            setTopMargin(0)
        }
    }

    /**
     * Mirror of collapseTopMargin: grows the margin from 0 to the action bar height, or sets it at
     * once when animate is false.
     */
    fun animateTopMargin(animate: Boolean) {
        val actionBarHeight =
            (activity as? PermissionActivity)?.getActionBarHeight() ?: 0

        if (animate) {
            object : Animation() {
                override fun applyTransformation(
                    interpolatedTime: Float,
                    t: Transformation,
                ) {
                    setTopMargin((actionBarHeight * interpolatedTime).toInt())
                }
            }.apply {
                duration = 250
            }.let { container.startAnimation(it) }
        } else {
            setTopMargin(actionBarHeight)
        }
    }

    /**
     * Changes only the icon and the click action; visibility stays as updateToolbar last set it,
     * so nothing shows while the button is GONE.
     */
    fun setRightButton(
        @DrawableRes resId: Int,
        action: View.OnClickListener,
    ) {
        toolbar?.findViewById<ImageButton>(R.id.right_button)?.let { rightButton ->
            rightButton.setImageResource(resId)
            rightButton.setOnClickListener(action)
        }
    }

    /**
     * Missing params, or params that are not FrameLayout params, count as no margin.
     */
    private fun hasTopMargin() = ((container.layoutParams as? FrameLayout.LayoutParams)?.topMargin ?: 0) > 0

    /**
     * Opens a controller on the modal layer with fades both ways; the content stack and the
     * toolbar are not touched.
     */
    fun pushController(controller: Controller) {
        modalRouter.pushController(
            RouterTransaction.with(controller)
                .pushChangeHandler(FadeChangeHandler())
                .popChangeHandler(FadeChangeHandler()),
        )
    }

    fun popModalIfPresent() {
        // The size check means an empty modal router is never popped.
        if (modalRouter.backstackSize > 0) {
            modalRouter.popCurrentController()
        }
    }

    fun setToolbarTitle(title: String?) {
        toolbar?.title = title
    }

    /**
     * Throws NoSuchElementException when the content backstack is empty because it uses last();
     * the back-arrow listener only runs when the stack holds more than one entry.
     */
    val currentController: Controller
        get() = contentRouter.backstack.last().controller()

    /**
     * Null when no modal is open.
     */
    val modalTopController: Controller?
        get() = modalRouter.backstack.lastOrNull()?.controller()

    /**
     * Reassigning layoutParams makes the view lay out again with the new margin; the cast throws
     * if the container's params are not FrameLayout params.
     */
    private fun setBottomMargin(margin: Int) {
        (container.layoutParams as FrameLayout.LayoutParams).apply {
            bottomMargin = margin
        }.also {
            container.layoutParams = it
        }
    }

    private fun setTopMargin(margin: Int) {
        (container.layoutParams as FrameLayout.LayoutParams).apply {
            topMargin = margin
        }.also {
            container.layoutParams = it
        }
    }

    /**
     * Makes the bar visible at once, then grows the content's bottom margin from 0 to
     * sync_bar_height over 250 ms. Without resources the height is 0.
     */
    fun showSyncBar() {
        val height = resources?.getDimension(R.dimen.sync_bar_height) ?: 0f
        object : Animation() {
            override fun applyTransformation(
                interpolatedTime: Float,
                t: Transformation,
            ) {
                setBottomMargin((height * interpolatedTime).toInt())
            }
        }.apply {
            syncBar.visibility = View.VISIBLE
            duration = 250
        }.let { container.startAnimation(it) }
    }

    /**
     * Reverse of showSyncBar: shrinks the bottom margin to 0 and hides the bar only when the
     * animation ends, so the bar stays visible until the margin has closed.
     */
    fun hideSyncBar() {
        val height = resources?.getDimension(R.dimen.sync_bar_height) ?: 0f
        val anim =
            object : Animation() {
                override fun applyTransformation(
                    interpolatedTime: Float,
                    t: Transformation,
                ) {
                    setBottomMargin((height * (1 - interpolatedTime)).toInt())
                }
            }.apply {
                duration = 250
            }
        anim.setAnimationListener(
            object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    syncBar.visibility = View.GONE
                }

                override fun onAnimationStart(animation: Animation?) {
                }
            },
        )
        container.startAnimation(anim)
    }
}
