/*
 * Checks, under Robolectric, the log lines that follow a call to x6's a(). x6 is built with an
 * empty object for each interface argument, a t3 whose a() answers the given user id, and the api
 * key "api-key". flush clears the captured log, calls a(), and polls for up to ten seconds until a
 * line containing "Published w" appears. It then returns every line logged under that tag.
 */
package bo.app

import com.braze.configuration.BrazeConfigurationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class X6Test {
    private fun build(userId: String) = x6(
        RuntimeEnvironment.getApplication(),
        object : t3 { override fun a() = userId },
        BrazeConfigurationProvider("api-key"),
        object : i2 {},
        object : e2 {},
        object : l2 {},
        object : k4 {},
        true,
        true,
        object : d2 {}
    )

    private fun flush(graph: x6): List<String> {
        ShadowLog.clear()
        graph.a()
        val deadline = System.currentTimeMillis() + 10_000
        // Waits for the last expected line instead of reading the log right after a() returns.
        while (ShadowLog.getLogsForTag("Braze").none { "Published w" in it.msg }) {
            check(System.currentTimeMillis() < deadline) { "no flush" }
            Thread.sleep(20)
        }
        return ShadowLog.getLogsForTag("Braze").map { it.msg }
    }

    @Test
    fun `a flushes the unflushed caches, runs the receivers and the data flush, then publishes w`() {
        val graph = build("user-1")

        assertEquals(
            listOf(
                "Flushing user cache.", "Flushed w6 for user-1.api-key.", "User cache flushed.",
                "Flushing device cache.", "Flushed j0 for user-1.api-key.", "Device cache flushed.",
                "Receiver manager ran.", "Data flushed (session handling: true).", "Published w event."
            ),
            flush(graph)
        )
        // A second flush on the same graph must log no cache lines, only the last three.
        assertEquals(listOf("Receiver manager ran.", "Data flushed (session handling: true).", "Published w event."), flush(graph))
    }

    @Test
    fun `caches are keyed by the user id only when there is one, and setUserCache replaces the one flushed`() {
        val graph = build("")
        // Index 1 is the user cache's flush line. When the user id is empty, the expected text
        // carries neither a user id nor the api key.
        assertEquals("Flushed w6 for .", flush(graph)[1])

        // After setUserCache is handed a w6 built for user-2, the next flush must report that one.
        graph.setUserCache(w6(RuntimeEnvironment.getApplication(), object : l2 {}, g5(RuntimeEnvironment.getApplication()), "user-2", "api-key"))
        assertEquals(listOf("Flushing user cache.", "Flushed w6 for user-2.api-key."), flush(graph).take(2))
    }
}
