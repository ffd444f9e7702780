/*
 * Sink for typed event bodies, started and stopped around suspending enqueue calls.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.network.request.EventBody
import co.ab180.airbridge.internal.network.model.EventType

interface EventSink {
    fun start()
    fun stop()
    suspend fun enqueue(type: EventType, body: EventBody)
}
