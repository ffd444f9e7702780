/*
 * Checks event queueing through Airbridge's public calls, reading outcomes from the Robolectric
 * log capture, the stored-row count and the requests the test server records. An empty app token
 * leads to the "IGNORED - UNDEFINED" log and the row's removal. A closed port keeps rows for a
 * retry, and a two-row cap refuses the third event. After the base URL is restored, the stored
 * rows reach the server oldest first.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.Airbridge
import co.ab180.airbridge.SdkTest
import co.ab180.airbridge.internal.network.NetworkClient
import co.ab180.airbridge.internal.network.model.EventType
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class EventQueueTest : SdkTest() {
    /**
     * True once any captured message under the "AirbridgeSDK" tag contains the text; it is a
     * substring match, so a longer message also counts.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("AirbridgeSDK").any { text in it.msg }

    @Test
    fun `a 4xx answer drops the event`() {
        init(config(token = ""))
        Airbridge.startTracking()
        Airbridge.trackEvent("refused")

        await("the refusal") { logged("IGNORED - UNDEFINED") }
        await("the row dropped") { rows("event") == 0L }
    }

    @Test
    fun `an unreachable server keeps events for the retry, a full buffer refuses more, and rows go oldest first`() {
        // Port 0 lets the system pick a free port, and use closes the socket at once, so sends to
        // this URL fail to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty(NetworkClient.BASE_URL_PROPERTY, "http://localhost:$closedPort")
        try {
            // With a cap of 2, the foreground event from startTracking and "first" fill the
            // buffer, so "second" is the one refused.
            init(config(eventMaximumBufferCount = 2))
            Airbridge.startTracking()
            await("the foreground stored") { rows("event") == 1L }
            Airbridge.trackEvent("first")
            await("the event stored") { rows("event") == 2L }
            Airbridge.trackEvent("second")
            await("the refusal") { logged("Exceeded event buffer size") }
            // The wait gives a refused event time to be stored anyway, which the count check would
            // then catch as 3.
            Thread.sleep(500)
            assertEquals(2L, rows("event"))
        } finally {
            // The property is JVM-wide, so it is restored even when an assertion fails; the retry
            // below reaches the test server through it.
            System.setProperty(NetworkClient.BASE_URL_PROPERTY, server.baseUrl())
        }

        val sent = awaitReceived(EventType.UNDEFINED)
        await("the queue emptied") { rows("event") == 0L }
        val all = server.received("event").filter { it in received("event") }
        // Foreground was stored before "first", so oldest-first order puts its code ahead of
        // UNDEFINED.
        assertEquals(listOf(EventType.FOREGROUND.code, EventType.UNDEFINED.code).map(Int::toString), all.map { it.detail })
        // single fails if more than one UNDEFINED event arrived, and its body must carry "first"
        // because "second" was refused.
        assertTrue(sent.single().body.toString().contains("first"))
    }
}
