/*
 * Immersive host whose root is FacebookLoginController. It carries the show-skip flag in its
 * arguments and reports a null result when popped.
 */
package app.login

import android.os.Bundle
import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller
import units.BundleBuilder

/**
 * [ImmersiveController] hosting the login flow.
 *
 * Create through [FACTORY] rather than the constructor.
 */
class LoginScreenController(args: Bundle) : ImmersiveController(args) {
    override fun onPopped() {
        // Popping without finishing login sends null to all listeners.
        notifyLoginListeners(null)
    }

    /**
     * The root gets this host's bundle unchanged, which is how it sees the show-skip flag.
     */
    override fun getRootController(): Controller = FacebookLoginController(args)

    companion object FACTORY {
        private const val SHOW_SKIP_KEY = "SHOW_SKIP"

        val showSkipKey: String get() = SHOW_SKIP_KEY

        fun newInstance(showSkip: Boolean): LoginScreenController {
            val bundle = BundleBuilder(Bundle())
                    .putBoolean(showSkipKey, showSkip)
                    .build()
            return LoginScreenController(bundle)
        }
    }
}
