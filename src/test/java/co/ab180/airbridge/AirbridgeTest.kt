/*
 * Drives the SDK through its public Airbridge calls and checks what the stub server receives from
 * this device: start requests, lifecycle events, tracked events, error logs and state on events.
 * Most tests begin with init, which resets the SDK as a new process would and then initializes it.
 * awaitReceived polls the server until the expected requests arrive and fails after fifteen
 * seconds. Tests that call forget instead check an SDK that is uninitialized, or initialized as
 * disabled. The reset test writes rows straight into the database through DatabaseHelper.
 */
package co.ab180.airbridge

import android.content.ContentValues
import android.webkit.WebView
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.event.StandardEventCategory
import co.ab180.airbridge.internal.LifecycleHandler
import co.ab180.airbridge.internal.LifecycleHandler.LifecycleState
import co.ab180.airbridge.internal.hybrid.AirbridgeJavascriptInterface
import co.ab180.airbridge.internal.network.model.EventType
import co.ab180.airbridge.internal.storage.database.DatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AirbridgeTest : SdkTest() {
    /**
     * Takes parent.context out of an event body, which is where these tests expect the event's
     * name.
     */
    private fun context(event: stubserver.StubServer.Received) =
        event.body.getAsJsonObject("parent").getAsJsonObject("context")

    @Test
    fun `init with auto start sends the start request and the foreground`() {
        // With auto start on, init alone must produce both the start request and the foreground
        // event; startTracking is never called.
        init(config(isAutoStartTrackingEnabled = true))

        awaitReceived("start")
        awaitReceived(EventType.FOREGROUND)
    }

    @Test
    fun `startTracking uploads stored logs, starts on the server and runs the lifecycle loop`() {
        init()
        // An error logged before tracking starts must be stored in the log table and not yet sent.
        logging.Log.e(IllegalStateException("boom"), "before start")
        await("stored log") { rows("log") == 1L }

        Airbridge.startTracking()

        // Only after startTracking does the stored error arrive, as a log request with detail
        // error.
        awaitReceived("log", "error")
        awaitReceived("start")
        awaitReceived(EventType.FOREGROUND)
        // Puts a BACKGROUNDED state straight into the lifecycle queue, without an activity, and
        // expects a background event.
        LifecycleHandler.enqueue(LifecycleState.BACKGROUNDED, null)
        awaitReceived(EventType.BACKGROUND)
    }

    @Test
    fun `trackEvent sends each of its three forms`() {
        init()
        Airbridge.startTracking()

        Airbridge.trackEvent(Event("custom", "a", "l", 3, mapOf("k" to "v")))
        Airbridge.trackEvent("plain", "b")
        Airbridge.trackEvent(StandardEventCategory.ADD_TO_CART, "c")

        // All three forms are expected as UNDEFINED-type events. Names are compared as a set, so
        // their order is not checked, and the standard category arrives under its string name.
        val names = awaitReceived(EventType.UNDEFINED, 3).map { context(it).get("name").asString }
        assertEquals(setOf("custom", "plain", "airbridge.ecommerce.product.addedToCart"), names.toSet())
    }

    @Test
    fun `expireUser sends a background event`() {
        init()
        // expireUser alone, without startTracking, must send a background event.
        Airbridge.expireUser()

        awaitReceived(EventType.BACKGROUND)
    }

    @Test
    fun `a registered push token and the current user ride on later events`() {
        init()
        Airbridge.startTracking()
        Airbridge.registerPushToken("push-1")
        // The object returned is live: setting fields on it changes the current user, as the next
        // read shows.
        Airbridge.getCurrentUser().apply {
            id = "user-1"
            email = "a@example.com"
        }
        assertEquals("user-1", Airbridge.getCurrentUser().id)

        Airbridge.trackEvent("after")

        // The later event must carry the push token under device, and the user's id and email
        // under user.
        val body = awaitReceived(EventType.UNDEFINED).single().body
        assertEquals("push-1", body.getAsJsonObject("device").get("pushToken").asString)
        assertEquals("user-1", body.getAsJsonObject("user").get("id").asString)
        assertEquals("a@example.com", body.getAsJsonObject("user").get("email").asString)
    }

    @Test
    fun `a page's events and user reach the tracker through the javascript interface`() {
        init()
        val webView = WebView(app)
        Airbridge.setJavascriptInterface(webView, "web-token")
        // The SDK registers its bridge under the name AirbridgeNative. The test calls the bridge
        // as page script would, with JSON strings.
        val bridge = shadowOf(webView).getJavascriptInterface("AirbridgeNative") as AirbridgeJavascriptInterface

        bridge.setUser("""{"id": "web-user"}""")
        bridge.trackEvent("""{"category": "web.viewed", "value": 2}""")

        val event = awaitReceived(EventType.UNDEFINED).single()
        // Events from the page are expected to carry trigger type WEB and the user the page set.
        assertEquals("WEB", event.body.get("triggerType").asString)
        assertEquals("web.viewed", context(event).get("name").asString)
        assertEquals("web-user", event.body.getAsJsonObject("user").get("id").asString)
    }

    @Test
    fun `calls before init throw`() {
        // forget without init leaves the SDK uninitialized, so each entry point must throw
        // IllegalStateException.
        forget()

        assertThrows(IllegalStateException::class.java) { Airbridge.startTracking() }
        assertThrows(IllegalStateException::class.java) { Airbridge.trackEvent("early") }
        assertThrows(IllegalStateException::class.java) { Airbridge.click("https://shop.airbridge.io/banner") }
    }

    @Test
    fun `a disabled SDK releases what the provider queued and answers the null forms`() {
        forget()
        // A LAUNCHED state queued before init. A disabled SDK must leave the queue empty.
        LifecycleHandler.enqueue(LifecycleState.LAUNCHED, null)

        Airbridge.init(app, config(isSdkEnabled = false))
        Airbridge.startTracking()
        Airbridge.trackEvent("ignored")

        assertTrue(LifecycleHandler.getEvents().isEmpty())
        assertTrue(Airbridge.getCurrentUser() is AirbridgeUserNullImpl)
        assertTrue(Airbridge.getDeviceInfo() is AirbridgeDeviceInfoNullImpl)
    }

    @Test
    fun `the reset option wipes stored events`() {
        // Inserted before init, straight into the event table, using every column that
        // DatabaseHelper creates.
        DatabaseHelper(app).writableDatabase.insert("event", null, ContentValues().apply {
            put("uuid", "old")
            put("created_at", 1L)
            put("type", 0)
            put("body", "{}")
            put("size", 2)
        })

        init(config(isResetEventBufferEnabled = true))

        // The reset option must have emptied the table by the time init returns.
        assertEquals(0L, rows("event"))
    }

    @Test
    fun `events before startTracking are dropped`() {
        init()
        // Tracked before startTracking, so it must never reach the server.
        Airbridge.trackEvent("too early")
        Airbridge.startTracking()
        Airbridge.trackEvent("in time")

        val names = awaitReceived(EventType.UNDEFINED).map { context(it).get("name").asString }
        awaitReceived(EventType.FOREGROUND)
        // awaitReceived returns as soon as one UNDEFINED event has arrived, and that list must
        // hold only the later event.
        assertEquals(listOf("in time"), names)
    }
}
