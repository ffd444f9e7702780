/*
 * Buffers app lifecycle events taken from Intents and hands them one at a time to a suspending
 * callback on a single dedicated thread. Callers go through the companion, which lazily creates
 * one shared handler. enqueue turns an Intent into a Chunk and puts it in a queue, startEventLoop
 * launches a coroutine that drains that queue, and release cancels the loop, closes the thread and
 * drops the handler. Events enqueued before startEventLoop wait in the queue until a loop runs.
 */
package co.ab180.airbridge.internal

import android.content.Intent
import co.ab180.airbridge.internal.util.getReferrerUri
import co.ab180.airbridge.internal.util.isDisposed
import java.util.concurrent.LinkedBlockingQueue
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import logging.Log

internal class LifecycleHandler {
    enum class LifecycleState {
        LAUNCHED,

        BACKGROUNDED,

        FOREGROUNDED,

        STOPPED
    }

    /**
     * An exception thrown by the callback ends the loop coroutine and is only logged here, so no
     * further events are delivered until startEventLoop is called again.
     */
    class ExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e(exception, "Unexpected exception emitted in lifecycle runner")
        }
    }

    /**
     * Only the latest loop is kept, so cancelJob reaches only that one.
     */
    private var job: Job? = null

    /**
     * The caller's thread writes to this queue and the handler thread reads from it. Its default
     * capacity is Integer.MAX_VALUE, so put does not wait in practice.
     */
    private val events = LinkedBlockingQueue<Chunk>()

    /**
     * Passing the CoroutineExceptionHandler key lets the scope find this element as its exception
     * handler.
     */
    private val exceptionHandler = ExceptionHandler(CoroutineExceptionHandler)

    /**
     * Every loop of this handler runs on this one thread. After release closes it, this handler
     * cannot launch again.
     */
    private val dispatcher =
        newSingleThreadContext(name = "lifecycle-handler-thread")

    private val scope = CoroutineScope(dispatcher + exceptionHandler)

    private fun offerEvent(
        type: LifecycleState,
        intent: Intent?,
        timeInMillis: Long,
        checkReferrer: Boolean
    ) {
        val disposed = intent?.isDisposed() ?: false
        // The referrer is read only when checkReferrer is true, and enqueue defaults it to false.
        // Only the authority part of the referrer URI is kept.
        val referrer =
            if (checkReferrer && intent != null) intent.getReferrerUri()?.authority else null
        events.put(
            Chunk(
                type = type,
                action = intent?.action,
                dataString = intent?.dataString,
                referrer = referrer,
                disposed = disposed,
                timeInMillis = timeInMillis
            )
        )
    }

    private fun launchEventLoop(block: suspend (LifecycleState, String?, String?, String?, Long) -> Unit) {
        // Cancelling the previous job keeps a single consumer on the queue. Events it had not
        // taken stay queued for the new loop.
        job?.cancel()

        job = scope.launch {
            while (true) {
                // poll() returns at once and the loop waits in delay, so a cancel ends it there and a
                // later loop gets the dispatcher's single thread.
                val event = events.poll()
                // When the queue is idle, it is checked every 100 ms, so a new event waits up to
                // about that long.
                if (event == null) {
                    delay(100)
                    continue
                }
                // The loop waits for the callback to finish and then pauses 300 ms. This limits
                // delivery to about three events per second.
                block(
                    event.type,
                    event.action,
                    if (event.disposed) null else event.dataString,
                    event.referrer,
                    event.timeInMillis
                )
                // Short pause before taking the next event.
                delay(300)
            }
        }
    }

    /**
     * Only pending events are dropped; a running loop keeps polling.
     */
    private fun clearQueue() {
        events.clear()
    }

    private fun cancelJob() {
        job?.cancel()
    }

    data class Chunk(
        val type: LifecycleState,
        val action: String?,
        val dataString: String?,
        val referrer: String?,
        val disposed: Boolean,
        val timeInMillis: Long
    )

    companion object {
        private var instance: LifecycleHandler? = null

        fun getInstance() = instance

        fun setInstance(handler: LifecycleHandler?) {
            instance = handler
        }

        /**
         * Returns a copy of the pending events without removing them.
         */
        fun getEvents() = getQueue(ensureInstance()).toList()

        fun startEventLoop(block: suspend (LifecycleState, String?, String?, String?, Long) -> Unit) =
            startEventLoop(ensureInstance(), block)

        /**
         * The time defaults to the moment of enqueueing, not the moment the loop handles the
         * event.
         */
        fun enqueue(
            type: LifecycleState,
            intent: Intent?,
            timeInMillis: Long = System.currentTimeMillis(),
            checkReferrer: Boolean = false
        ) = enqueueEvent(ensureInstance(), type, intent, timeInMillis, checkReferrer)

        fun clearEvents() = clearEvents(ensureInstance())

        /**
         * Ends the handler's thread; the next companion call after this builds a new handler with
         * its own queue and thread.
         */
        fun release() {
            // The loop is cancelled before its thread closes, and any queued events are discarded
            // along with the handler.
            getInstance()?.stopLoop()
            getInstance()?.dispatcher?.close()
            setInstance(null)
        }

        private fun ensureInstance(): LifecycleHandler {
            if (getInstance() == null) {
                val instance = LifecycleHandler()
                setInstance(instance)
                return instance
            } else {
                return getInstance()!!
            }
        }

        private fun startEventLoop(
            handler: LifecycleHandler,
            block: suspend (LifecycleState, String?, String?, String?, Long) -> Unit
        ) = handler.launchEventLoop(block)

        private fun enqueueEvent(
            handler: LifecycleHandler,
            type: LifecycleState,
            intent: Intent?,
            timeInMillis: Long,
            checkReferrer: Boolean
        ) = handler.offerEvent(type, intent, timeInMillis, checkReferrer)

        private fun clearEvents(handler: LifecycleHandler) = handler.clearQueue()

        private fun LifecycleHandler.stopLoop() = cancelJob()

        /**
         * Exposes the live queue, which getEvents copies.
         */
        private fun getQueue(handler: LifecycleHandler) = handler.events
    }
}
