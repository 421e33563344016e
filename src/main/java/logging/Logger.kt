package logging

import timber.log.Timber

/**
 * The app's log. Lines go to the trees planted in Timber (App plants CrashlyticsTree).
 */
object Logger {
    abstract class Tree : Timber.Tree()

    fun debug(message: String) = Timber.d(message)

    fun info(message: String) = Timber.i(message)

    fun warn(message: String) = Timber.w(message)

    fun warn(throwable: Throwable?, message: String) = Timber.w(throwable, message)

    fun error(throwable: Throwable?, message: String? = null) = Timber.e(throwable, message)
}
