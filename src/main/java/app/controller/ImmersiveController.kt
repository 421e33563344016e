/*
 * A ContainerController drawn over a full-screen background. It sets its own root controller once,
 * swallows background clicks, hides the sync bar, and shows a transparent toolbar whose right
 * button closes this whole container. The close button is visible only when the top screen's view
 * model sets showClose. onPopped runs after any pop-exit transition, wherever the pop came from.
 */
package app.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.RouterTransaction
import com.raltaren.android.R

abstract class ImmersiveController : ContainerController {
    constructor() : super()

    constructor(args: Bundle) : super(args)

    /**
     * Called only from onAttach while the content router has no root, so it may build a new
     * controller on each call.
     */
    abstract fun getRootController(): Controller

    protected override fun onAttach(view: View) {
        // The root is set only once. On reattach the existing stack is kept. The tag is the root's
        // tracked screen's token, or an empty string when there is none.
        if (!contentRouter.hasRootController()) {
            val rootController = getRootController()
            contentRouter.setRoot(
                RouterTransaction.with(rootController)
                    .tag((rootController as? BaseController)?.getTrackedScreen()?.token ?: "")
                    .pushChangeHandler(FadeChangeHandler())
                    .popChangeHandler(FadeChangeHandler()),
            )
        }
    }

    protected override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
    ): View {
        val view = super.onCreateView(inflater, container)
        view.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.immersive_background))

        view.findViewById<View>(R.id.sync_bar)?.visibility = View.GONE
        // Swallow clicks on the background
        view.setOnClickListener { }

        return view
    }

    override fun updateToolbar(
        next: Controller,
        animate: Boolean,
    ) {
        super.updateToolbar(next, animate)
        val v = view?.findViewById<ViewGroup>(R.id.toolbar)
        if (v != null) {
            // Runs after the base update and overrides the right button set there: the icon is
            // always ic_close, and a click pops this container rather than the content stack.
            v.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.clear))

            // A top screen that is not a BaseController gets no close button.
            val showClose = (next as? BaseController)?.createViewModel()?.showClose ?: false

            v.findViewById<ImageButton>(R.id.right_button)?.apply {
                visibility = if (showClose) View.VISIBLE else View.GONE
                setImageResource(R.drawable.ic_close)
                setOnClickListener { popController() }
            }
        }
    }

    /**
     * Called once this container has been popped off its router, whoever popped it.
     */
    open fun onPopped() {}

    override fun onChangeEnded(
        changeHandler: ControllerChangeHandler,
        changeType: ControllerChangeType,
    ) {
        super.onChangeEnded(changeHandler, changeType)
        // POP_EXIT means this container left because of a pop, so onPopped runs once that
        // transition has ended.
        if (changeType == ControllerChangeType.POP_EXIT) {
            onPopped()
        }
    }

    open fun popController() {
        // Pops the top of the router that holds this container; with an empty backstack it does
        // nothing.
        if (router.backstack.isNotEmpty()) {
            router.popCurrentController()
        }
    }
}
