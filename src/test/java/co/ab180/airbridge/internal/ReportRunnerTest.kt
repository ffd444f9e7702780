/*
 * Checks error-log collection. Stored logs are counted as rows of "log", and uploadLogs sends them
 * grouped by level to the test server and clears them. Warnings are not stored, and nothing is
 * stored once collection is switched off.
 */
package co.ab180.airbridge.internal

import android.util.Log
import co.ab180.airbridge.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Test

class ReportRunnerTest : SdkTest() {
    @Test
    fun `error logs are stored, then uploaded once per level and cleared`() {
        init()
        logging.Log.e(IllegalStateException("boom"), "first failure")
        logging.Log.e(IllegalArgumentException("bad"), "second failure")
        // Log.ASSERT is expected under "fatal", while the two Log.e calls go under "error", giving
        // uploads of 2 and 1 logs.
        get<ReportRunner>().log(Log.ASSERT, "tag", "fatal failure", null)
        await("three stored logs") { rows("log") == 3L }

        get<ReportRunner>().uploadLogs()

        // single asserts exactly one upload per level, so the two errors must share one request.
        val errors = awaitReceived("log", "error").single().body.getAsJsonArray("logs")
        val fatal = awaitReceived("log", "fatal").single().body.getAsJsonArray("logs")
        assertEquals(2, errors.size())
        assertEquals("fatal failure", fatal[0].asJsonObject.getAsJsonObject("error").get("message").asString)
        assertEquals(0L, rows("log"))
    }

    @Test
    fun `a log stored while an upload reads is kept for the next upload`() {
        init()
        // A set of the error messages from every log upload, so a message sent twice counts once
        // and only the 50 distinct texts matter.
        fun sent() = received("log").flatMap { it.body.getAsJsonArray("logs") }.map { it.asJsonObject.getAsJsonObject("error").get("message").asString }.toSet()
        // Each round stores a log and starts an upload, so uploads overlap with new writes; the
        // test expects no log to be lost.
        repeat(50) {
            logging.Log.e(IllegalStateException("boom"), "failure $it")
            get<ReportRunner>().uploadLogs()
        }
        // Each poll uploads again and waits 100 ms, so logs left behind by an earlier upload still
        // go out.
        await("every log sent") { get<ReportRunner>().uploadLogs(); Thread.sleep(100); sent().size == 50 }
    }

    @Test
    fun `nothing is stored below ERROR or with collection disabled`() {
        init()
        logging.Log.w("only a warning")
        logging.Log.e(IllegalStateException("boom"), "an error")
        await("the error stored") { rows("log") == 1L }
        // A warning stored late would raise the count to 2 by the recheck.
        Thread.sleep(200)
        assertEquals(1L, rows("log"))

        // The earlier row stays because no upload ran, so any new store would show as 2.
        init(config(isErrorLogCollectionEnabled = false))
        logging.Log.e(IllegalStateException("boom"), "not collected")
        Thread.sleep(500)
        assertEquals(1L, rows("log"))
    }
}
