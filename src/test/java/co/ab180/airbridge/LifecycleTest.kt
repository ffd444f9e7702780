/*
 * Checks the path from activity lifecycle to events, and the LifecycleHandler queue on its own.
 * The first test drives a Robolectric activity started with a deeplink intent through launch,
 * background and return. The other tests enqueue states directly and record what the callback
 * given to startEventLoop receives.
 */
package co.ab180.airbridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.internal.LifecycleHandler
import co.ab180.airbridge.internal.LifecycleHandler.LifecycleState
import co.ab180.airbridge.internal.network.model.EventType
import co.ab180.airbridge.internal.util.IntentUtils
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class LifecycleTest : SdkTest() {
    @Test
    fun `the app's launch, background and return reach the server`() {
        init()
        Airbridge.startTracking()
        awaitReceived(EventType.FOREGROUND)

        // setup runs create, start and resume. Its VIEW intent must produce a DEEPLINK_OPEN with
        // that URI.
        val activity = Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("example://launch"))).setup()
        val opened = awaitReceived(EventType.DEEPLINK_OPEN).single().body.getAsJsonObject("parent").get("deeplink").asString
        activity.pause().stop()
        awaitReceived(EventType.BACKGROUND)
        activity.start().resume()

        assertEquals("example://launch", opened)
        // Two foreground events in all: one after startTracking and one on return.
        awaitReceived(EventType.FOREGROUND, 2)
    }

    @Test
    fun `the loop gets a disposed intent without its data, and the referrer only when checked`() {
        forget()
        val referred = Intent(Intent.ACTION_VIEW, Uri.parse("example://b"))
            .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.mail"))
        // markHandled sets the extra that isDisposed reads.
        val disposed = Intent(Intent.ACTION_VIEW, Uri.parse("example://a")).also(IntentUtils::markHandled)
        LifecycleHandler.enqueue(LifecycleState.LAUNCHED, disposed)
        LifecycleHandler.enqueue(LifecycleState.FOREGROUNDED, referred)
        // The same intent again, now with checkReferrer, so only this event may carry the
        // referrer.
        LifecycleHandler.enqueue(LifecycleState.FOREGROUNDED, referred, checkReferrer = true)

        val seen = Collections.synchronizedList(mutableListOf<List<String?>>())
        // The fifth argument is ignored; each event is recorded as its state name, action, data
        // and referrer.
        LifecycleHandler.startEventLoop { state, action, data, referrer, _ -> seen += listOf(state.name, action, data, referrer) }
        await("three events") { seen.size == 3 }

        // The disposed intent still passes its action, but neither data nor referrer.
        assertEquals(listOf("LAUNCHED", Intent.ACTION_VIEW, null, null), seen[0])
        assertEquals(listOf("FOREGROUNDED", Intent.ACTION_VIEW, "example://b", null), seen[1])
        // The referrer is expected as the package part of the android-app URI.
        assertEquals(listOf("FOREGROUNDED", Intent.ACTION_VIEW, "example://b", "com.example.mail"), seen[2])
    }

    @Test
    fun `a loop started again takes the next event from the waiting one`() {
        forget()
        val seen = Collections.synchronizedList(mutableListOf<String>())
        LifecycleHandler.startEventLoop { _, _, _, _, _ -> seen += "old" }
        // The pause lets the first loop reach its wait before the second loop starts.
        Thread.sleep(200)
        LifecycleHandler.startEventLoop { _, _, _, _, _ -> seen += "new" }
        LifecycleHandler.enqueue(LifecycleState.FOREGROUNDED, null)

        await("the event") { seen.isNotEmpty() }
        // Only the newer callback may see the event.
        assertEquals(listOf("new"), seen)
    }
}
