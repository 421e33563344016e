/*
 * A coroutine exception handler that logs each uncaught coroutine failure together with the owning
 * controller's class name, and does nothing else with it.
 */
package app.controller

import logging.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ErrorHandler(private val controller: ContainerController) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        Logger.error(exception, "Error in coroutine from ${controller.javaClass.name}")
    }
}
