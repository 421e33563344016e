package app.api

import android.content.Intent

/**
 * Starts an activity whose result comes back to the launcher (MainActivity), as the OAuth login
 * flow needs.
 */
interface ActivityLauncher {
    fun startActivityForResult(intent: Intent?, requestCode: Int)
}
