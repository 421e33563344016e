/*
 * Adds, removes and notifies login listeners held in the MainActivity's appController. Each call
 * locks that collection. If the controller is not attached to a MainActivity, or a link in the
 * chain is null, nothing happens.
 */
package app.login

import com.bluelinelabs.conductor.Controller
import com.raltaren.android.activity.MainActivity
import app.api.UserProfile

fun Controller.addLoginListener(loginListener: LoginListener) = (activity as? MainActivity)?.appController?.listeners?.let {
    synchronized(it) {
        it.add(loginListener)
    }
}

fun Controller.removeLoginListener(loginListener: LoginListener) = (activity as? MainActivity)?.appController?.listeners?.let {
    synchronized(it) {
        it.remove(loginListener)
    }
}

fun Controller.notifyLoginListeners(userProfile: UserProfile?) {
    val listeners = (activity as? MainActivity)?.appController?.listeners
    listeners?.let {
        synchronized(it) {
            // Iterates a copy, so a listener that removes itself during the callback does not
            // change the collection mid-loop.
            it
                    .toTypedArray()
                    .forEach { listener -> listener.onLoginResult(userProfile) }
        }
    }
}
