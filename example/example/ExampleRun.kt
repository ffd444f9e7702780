/*
 * Runs the example as a JVM test. Before the test, it starts a stub server on port 8787 with
 * example/links.txt and points airbridge.api.url at that server. The test then opens
 * ExampleActivity with a VIEW intent for a tracking link. It pumps the main looper for up to 15
 * seconds, until the server holds an "event" entry whose detail is "0". Finally it prints a count
 * for each path, such as "1 start, 1 click, 2 event".
 */
package example

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.nio.file.Path
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer

/**
 * Robolectric plays the device: it starts ExampleApplication and opens ExampleActivity with a
 * tracking link, against the stub server started here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {
    @Test
    fun run() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.airbridge.io/summer-sale"))
        Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        val deadline = System.currentTimeMillis() + 15_000
        while (server.received("event").none { it.detail == "0" } && System.currentTimeMillis() < deadline) {
            // Robolectric's main looper runs posted work only when it is idled, so main-thread
            // callbacks and Dispatchers.Main coroutines need this call to run.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("Server received: " + listOf("start", "click", "event").joinToString { "${server.received(it).size} $it" })
    }

    companion object {
        lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StubServer.start(8787, Path.of("example/links.txt"))
            // NetworkClient reads this property on every post, so it only needs to be set before
            // the first request.
            System.setProperty("airbridge.api.url", server.baseUrl())
        }
    }
}
