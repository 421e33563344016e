/*
 * Immersive host whose root is ConnectLoginController. Leaving the screen reports a null login
 * result to the registered listeners.
 */
package app.login

import android.os.Bundle
import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller
import units.BundleBuilder

/**
 * Create through [FACTORY] rather than the constructor.
 */
class ConnectAccountScreenController(args: Bundle) : ImmersiveController(args) {
    override fun onPopped() {
        // Popping without logging in still tells every listener, and null means no profile was
        // obtained.
        notifyLoginListeners(null)
    }

    override fun getRootController(): Controller = ConnectLoginController(args)

    companion object FACTORY {
        fun newInstance(): ConnectAccountScreenController {
            val bundle = BundleBuilder(Bundle()).build()
            return ConnectAccountScreenController(bundle)
        }
    }
}
