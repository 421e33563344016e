/*
 * Wraps BookmarkOnboardingController in an immersive container and reports dismissal to an
 * optional listener.
 */
package app.area

import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller

class BookmarkOnboardingModalController : ImmersiveController() {
    private var listener: DismissListener? = null

    fun dismiss() {
        // The controller is popped before the listener is notified.
        popController()
        listener?.onDismiss()
    }

    fun setListener(listener: DismissListener?) {
        this.listener = listener
    }

    override fun getRootController(): Controller {
        return BookmarkOnboardingController()
    }
}
