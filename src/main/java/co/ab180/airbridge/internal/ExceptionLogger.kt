/*
 * Coroutine exception handler that logs any uncaught exception from the coroutines it is installed
 * in as a warning and does nothing else.
 */
package co.ab180.airbridge.internal

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import logging.Log

class ExceptionLogger(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.w(exception, "Unexpected exception emitted in event runner")
    }
}
