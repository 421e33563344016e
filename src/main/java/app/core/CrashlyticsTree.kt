/*
 * Sends each log call whose priority is not verbose, debug or info to Firebase Crashlytics as a
 * non-fatal exception. Before recording it, it sets the priority, the tag and the message as
 * custom keys.
 */
package app.core

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import logging.Logger

class CrashlyticsTree : Logger.Tree() {
	private val crashlytics = FirebaseCrashlytics.getInstance()

	override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
		// Only warnings and above are reported
		if (priority != Log.VERBOSE && priority != Log.DEBUG && priority != Log.INFO) {
			crashlytics.setCustomKey(KEY_PRIORITY, priority)
			if (tag != null) {
				crashlytics.setCustomKey(KEY_TAG, tag)
			}
			if (message != null) {
				crashlytics.setCustomKey(KEY_MESSAGE, message)
			}

			// When no throwable is given, an Exception made from the message is recorded instead,
			// so its stack trace points into this method.
			@Suppress("NAME_SHADOWING")
			val throwable = throwable ?: Exception(message)
			crashlytics.recordException(throwable)
		}
	}

	companion object {
		private val KEY_PRIORITY = "priority"
		private val KEY_TAG = "tag"
		private val KEY_MESSAGE = "message"
	}
}
