/*
 * Checks how the SDK turns links into deeplinks. It covers getDeeplink on an intent, the link
 * resolver's domain tests, and the click and impression calls. The tests expect the stub server,
 * set up from example/links.txt, to map the summer-sale tracking link to the deeplink field. Each
 * callback is collected in a Result and waited on until it completes or fails.
 */
package co.ab180.airbridge

import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.internal.AirbridgeLinkResolver
import co.ab180.airbridge.internal.network.model.EventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeeplinkTest : SdkTest() {
    private val link = "https://shop.airbridge.io/summer-sale"
    private val deeplink = "example://products/summer?source=link"

    /**
     * Returns only once the callback reports complete or failure; a success alone does not end the
     * wait.
     */
    private fun getDeeplink(intent: Intent) = Result<Uri>().also { result ->
        Airbridge.getDeeplink(intent, result)
        await("callback") { "complete" in result.calls || "failure" in result.calls }
    }

    @Test
    fun `getDeeplink resolves a tracking link through the server`() {
        init()
        val result = getDeeplink(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

        assertEquals(listOf("success", "complete"), result.calls)
        assertEquals(Uri.parse(deeplink), result.value)
        // Resolving through the server must also be reported as a click of type
        // server_to_server_click for that link.
        assertEquals("server_to_server_click", awaitReceived("click", link).single().body.get("type").asString)
    }

    @Test
    fun `an intent is resolved once, other links pass unchanged, and a link without a deeplink fails`() {
        init()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("example://direct"))
        // The first call answers a non-tracking link unchanged. A second call on the same intent
        // gets only complete, because an intent is resolved only once.
        assertEquals(Uri.parse("example://direct"), getDeeplink(intent).value)
        assertEquals(listOf("complete"), getDeeplink(intent).calls)

        val unknown = getDeeplink(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.airbridge.io/unknown")))
        // A link the server has no deeplink for must report failure and never complete.
        assertEquals(listOf("failure"), unknown.calls)
    }

    @Test
    fun `links are the SDK's by domain suffix, deeplink page or custom domain`() {
        // One custom domain is given with a scheme and one without; both must count as deeplink
        // pages.
        init(config(customDomains = listOf("https://go.shop.example", "links.shop.example")))
        val resolver = get<AirbridgeLinkResolver>()

        assertTrue(resolver.isAirbridgeDomain("https://x.airbridge.io/a"))
        // Matching is by host suffix, not by airbridge.io appearing anywhere in the host, and an
        // ftp scheme is refused.
        assertFalse(resolver.isAirbridgeDomain("https://airbridge.io.shop.example/a"))
        assertFalse(resolver.isAirbridgeDomain("ftp://x.airbridge.io/a"))
        assertTrue(resolver.isDeeplinkPage("https://shop.deeplink.page/a"))
        assertTrue(resolver.isDeeplinkPage("https://go.shop.example/a"))
        // A custom domain given without a scheme must match plain http too.
        assertTrue(resolver.isDeeplinkPage("http://links.shop.example/a"))
        assertFalse(resolver.isDeeplinkPage("https://other.example/a"))
    }

    @Test
    fun `click opens the link's deeplink and impression reaches the server`() {
        init()
        Airbridge.startTracking()
        val result = Result<Boolean>()

        Airbridge.click(link, result)
        Airbridge.impression("https://shop.airbridge.io/banner")

        // click must start an ACTION_VIEW activity with the resolved deeplink, report both the
        // click and the impression to the server, and send a DEEPLINK_OPEN event carrying that
        // deeplink.
        await("click") { result.calls.isNotEmpty() }
        assertEquals(listOf("success", "complete"), result.calls)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(deeplink, opened.dataString)
        assertEquals("click", awaitReceived("click", link).single().body.get("type").asString)
        awaitReceived("impression", "https://shop.airbridge.io/banner")
        assertEquals(deeplink, awaitReceived(EventType.DEEPLINK_OPEN).single().body
            .getAsJsonObject("parent").get("deeplink").asString)
    }

    @Test
    fun `a deferred click hands nothing to the tracker`() {
        init()
        val result = Result<Boolean>()

        Airbridge.click(link, result)

        await("click") { result.calls.isNotEmpty() }
        // The click came before startTracking. Once tracking starts a foreground event arrives,
        // but no DEEPLINK_OPEN.
        Airbridge.startTracking()
        awaitReceived(EventType.FOREGROUND)
        assertTrue(received(EventType.DEEPLINK_OPEN).isEmpty())
    }
}
