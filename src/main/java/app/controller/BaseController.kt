/*
 * Base class for Conductor screens that maps Conductor's lifecycle callbacks onto empty hooks for
 * subclasses and gives each screen a coroutine scope tied to its life. Back presses, view creation
 * and view state saving pass through overridable methods. push and routeToChild open other screens
 * through this router or through a ContainerController parent. photoRatingLoginListener and
 * observePop share syncType and the login listener registration, and whichever of them finishes
 * the photo rating flow clears both.
 */
package app.controller

import analytics.reportScreen
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.api.UserProfile
import app.login.LoginListener
import app.login.removeLoginListener
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeHandler.ControllerChangeListener
import com.bluelinelabs.conductor.RouterTransaction
import com.raltaren.android.model.UserSyncType
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import logging.Logger
import photogallery.ModelPhotoDetailController

abstract class BaseController : Controller, TrackedScreenSource, CoroutineScope {

    /**
     * Only ever reset to null in this class: after a successful login and when the photo detail
     * modal closes.
     */
    protected var syncType: UserSyncType? = null

    /**
     * Parent job of every coroutine launched from this controller; being a supervisor, one failing
     * child does not cancel its siblings.
     */
    private val scope = SupervisorJob()
    /**
     * Uncaught coroutine failures are logged under the runtime class name, so the concrete
     * subclass is named rather than BaseController.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Logger.error(throwable, "Error in coroutine from ${this::class.java.name}")
    }
    /**
     * Coroutines run on the main dispatcher by default, so their bodies may touch views.
     */
    override val coroutineContext: CoroutineContext = scope + Dispatchers.Main + exceptionHandler

    init {
        // With RELEASE_DETACH the view is dropped on each detach, so the detach hooks and
        // onViewUnbound run every time the screen leaves, and a fresh view is created when it
        // returns.
        retainViewMode = RetainViewMode.RELEASE_DETACH
        // onViewCreated and onViewBound run right after onCreateView, before the view state is
        // restored; the detach hooks run before Conductor's onDetach, onViewUnbound before
        // onDestroyView.
        addLifecycleListener(object : LifecycleListener() {
            override fun postCreateView(controller: Controller, view: View) {
                onViewCreated(view)
                onViewBound(view)
            }

            override fun preDetach(controller: Controller, view: View) {
                onViewDetach(view)
                onViewDetached(view)
                saveRecyclerState(view)
                releaseViews(view)
            }

            override fun preDestroyView(controller: Controller, view: View) {
                onViewUnbound(view)
            }
        })
    }

    open fun onViewCreated(view: View) {}

    open fun onViewBound(view: View) {}

    open fun onViewDetach(view: View) {}

    open fun onViewDetached(view: View) {}

    open fun saveRecyclerState(view: View) {}

    open fun releaseViews(view: View) {}

    open fun onViewUnbound(view: View) {}

    open fun saveViewState(view: View, outState: Bundle) {}

    open fun restoreViewState(view: View, savedViewState: Bundle) {}

    /**
     * Screens build their view either here or in onCreateView itself.
     */
    open fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        throw IllegalStateException("${this::class.java.name} builds no view")

    /**
     * Subclasses that override onCreateView themselves, as DownloadController does, bypass
     * createView entirely.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View = createView(inflater, container)

    /**
     * Back press on this screen; true when it was handled here.
     */
    open fun onBackPressed(): Boolean = super.handleBack()

    /**
     * handleBack goes to onBackPressed, whose default calls Controller.handleBack; super there is
     * the Conductor class, so the two methods do not loop.
     */
    override fun handleBack(): Boolean = onBackPressed()

    /**
     * The subclass hook runs after Conductor's own saving, on the same bundle, so it can add its
     * own keys to it.
     */
    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        saveViewState(view, outState)
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        restoreViewState(view, savedViewState)
    }

    constructor() : super()

    constructor(args: Bundle) : super(args)

    /**
     * Both change handlers default to a plain swap without animation; the transaction goes onto
     * this controller's own router.
     */
    fun push(
        controller: Controller,
        pushChangeHandler: ControllerChangeHandler = SimpleSwapChangeHandler(),
        popChangeHandler: ControllerChangeHandler = SimpleSwapChangeHandler()
    ) {
        router.pushController(
            RouterTransaction
                .with(controller)
                .pushChangeHandler(pushChangeHandler)
                .popChangeHandler(popChangeHandler)
        )
    }

    // Closes the modal after a login attempt; on success also toggles the photo info panel and stops listening.
    protected val photoRatingLoginListener = object: LoginListener {
        // The modal is popped on every result, failed or not; a null user leaves the listener
        // registered for the next attempt.
        override fun onLoginResult(user: UserProfile?) {
            (parentController as? ContainerController)?.popModalIfPresent()

            if (user != null) {
                ((parentController as? ContainerController)?.modalTopController as? ModelPhotoDetailController)?.toggleInfoPanel()
                removeLoginListener(this)
                syncType = null
            }
        }
    }

    /**
     * Does nothing unless the parent is a ContainerController with a modal router; each call
     * registers one more listener.
     */
    protected fun observePop() {
        (parentController as? ContainerController)?.modalRouter?.addChangeListener(object : ControllerChangeListener {

            override fun onChangeStarted(
                to: Controller?,
                from: Controller?,
                isPush: Boolean,
                container: ViewGroup,
                handler: ControllerChangeHandler
            ) {}

            override fun onChangeCompleted(
                to: Controller?,
                from: Controller?,
                isPush: Boolean,
                container: ViewGroup,
                handler: ControllerChangeHandler
            ) {
                // A null destination means the modal stack is now empty, for example after popping
                // a photo detail that was the only modal.
                if (to == null && from is ModelPhotoDetailController) {
                    (parentController as? ContainerController)?.modalRouter?.removeChangeListener(this)
                    removeLoginListener(photoRatingLoginListener)
                    syncType = null
                }
            }
        })
    }

    /**
     * Silently ignored when the parent is not a ContainerController.
     */
    fun routeToChild(controller: Controller)  {
        (parentController as? ContainerController)?.let { container ->
            container.pushController(controller)
        }
    }

    /**
     * Runs on every attach, so returning to this screen reports it again.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        val info = getTrackedScreen()
        // Without a tracked screen the screen view is only logged as a warning and is not reported.
        if (info == null) {
            Logger.warn("Reporting null screen view for $this")
        } else {
            info.reportScreen(activity)
        }
    }

    abstract fun createViewModel(): ControllerParams

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine still running in this scope; coroutines launched afterwards
        // start out cancelled.
        scope.cancel()
    }
}
