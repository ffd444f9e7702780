/*
 * Base class for the SDK tests. It builds configs with test defaults, resets the SDK between
 * tests, and reads what the stub server and the SDK's storage hold. The stub server's base URL
 * goes into the airbridge.api.url system property when Server is first touched. Tests poll with
 * await, which also runs the main looper, so work the SDK posts there gets done.
 */
package co.ab180.airbridge

import android.app.Application
import android.os.Looper
import co.ab180.airbridge.internal.EventSink
import co.ab180.airbridge.internal.LifecycleHandler
import co.ab180.airbridge.internal.context.ContextHolder
import co.ab180.airbridge.internal.network.model.EventType
import co.ab180.airbridge.internal.storage.database.DatabaseHelper
import co.ab180.airbridge.internal.storage.preference.SettingsStore
import android.database.DatabaseUtils
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * Runs each test on a freshly initialized SDK, against the stub server started once per sandbox.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Reading Server.instance here starts the server and sets its URL before any test body runs.
     */
    protected val server: StubServer = Server.instance

    protected fun config(
        token: String = "app-token",
        isSdkEnabled: Boolean = true,
        isResetEventBufferEnabled: Boolean = false,
        isAutoStartTrackingEnabled: Boolean = false,
        customDomains: List<String> = emptyList(),
        eventMaximumBufferCount: Long = 1000L,
        isErrorLogCollectionEnabled: Boolean = true
    ) = AirbridgeConfig(
        name = "shop",
        token = token,
        isSdkEnabled = isSdkEnabled,
        isResetEventBufferEnabled = isResetEventBufferEnabled,
        isAutoStartTrackingEnabled = isAutoStartTrackingEnabled,
        customDomains = customDomains,
        eventMaximumBufferCount = eventMaximumBufferCount,
        isErrorLogCollectionEnabled = isErrorLogCollectionEnabled
    )

    /** Forgets the SDK of the test before, as a new process would, and initializes it. */
    protected fun init(config: AirbridgeConfig = config()) {
        // forget runs first, so init always starts with no Koin container and both flags cleared.
        forget()
        Airbridge.init(app, config)
    }

    protected fun forget() {
        // Only when a container exists: the EventSink taken from it is stopped first, then Koin
        // itself, so the next init registers fresh instances.
        GlobalContext.getOrNull()?.let {
            it.get<EventSink>().stop()
            stopKoin()
        }
        // Reflection resets the two AtomicBoolean fields by name, so renaming either field in
        // Airbridge breaks these tests.
        for (name in listOf("initialized", "trackingStarted")) {
            val field = Airbridge::class.java.getDeclaredField(name).apply { isAccessible = true }
            (field.get(Airbridge) as AtomicBoolean).set(false)
        }
        // Detaches the held context and releases LifecycleHandler, the state that lives outside
        // Koin.
        ContextHolder.detach()
        LifecycleHandler.release()
    }

    protected inline fun <reified T : Any> get(): T = GlobalContext.get().get(T::class)

    /**
     * Counts the rows of a table through the SDK's own DatabaseHelper from Koin.
     */
    protected fun rows(table: String) = DatabaseUtils.queryNumEntries(get<DatabaseHelper>().readableDatabase, table)

    /** Runs the main looper until the condition holds; fails after fifteen seconds. */
    protected fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // Under Robolectric, tasks posted to the main looper run only when it is idled, so
            // callbacks delivered there would otherwise never come.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** What the server received of this device, oldest first. */
    protected fun received(kind: String, detail: String? = null): List<StubServer.Received> {
        val device = get<SettingsStore>().deviceUUID
        // The server keeps requests from every test, so only those whose body contains this
        // device's UUID count.
        return server.received(kind).filter { (detail == null || it.detail == detail) && device in it.body.toString() }
    }

    /**
     * Events arrive with kind event and the type's code as detail.
     */
    protected fun received(type: EventType) = received("event", type.code.toString())

    protected fun awaitReceived(kind: String, detail: String? = null, count: Int = 1): List<StubServer.Received> {
        await("$count $kind $detail") { received(kind, detail).size >= count }
        return received(kind, detail)
    }

    protected fun awaitReceived(type: EventType, count: Int = 1) = awaitReceived("event", type.code.toString(), count)

    /** Collects one callback's calls. */
    protected class Result<T> : AirbridgeCallback<T> {
        val calls = mutableListOf<String>()
        var value: T? = null
        var failure: Throwable? = null

        override fun onSuccess(result: T) {
            value = result
            calls += "success"
        }

        override fun onFailure(throwable: Throwable) {
            failure = throwable
            calls += "failure"
        }

        override fun onComplete() {
            calls += "complete"
        }
    }

    private object Server {
        /**
         * The path is resolved against the working directory the tests run in.
         */
        val instance: StubServer = StubServer.start(0, Path.of("example/links.txt")).also {
            System.setProperty("airbridge.api.url", it.baseUrl())
        }
    }
}
