package logging

/**
 * Receives every SDK log call, whatever the level set on Log.
 */
abstract class BaseLogger {
    abstract fun log(priority: Int, tag: String?, message: String?, t: Throwable?)
}

/**
 * The SDK's logger: prints to android.util.Log at or above the level set, and hands every call to
 * the logger set.
 */
object Log {
    private const val TAG = "AirbridgeSDK"

    /**
     * Volatile so a level or logger set on one thread is seen by threads that log.
     */
    @Volatile
    private var level: Int = android.util.Log.INFO

    @Volatile
    private var logger: BaseLogger? = null

    fun setLogLevel(level: Int) {
        this.level = level
    }

    fun setLogger(logger: BaseLogger?) {
        this.logger = logger
    }

    fun i(message: String) = log(android.util.Log.INFO, message, null)

    fun w(message: String) = log(android.util.Log.WARN, message, null)

    fun w(t: Throwable) = log(android.util.Log.WARN, t.message, t)

    fun w(t: Throwable, message: String) = log(android.util.Log.WARN, message, t)

    fun e(t: Throwable, message: String) = log(android.util.Log.ERROR, message, t)

    private fun log(priority: Int, message: String?, t: Throwable?) {
        // With the default INFO (4), i, w (5) and e (6) all print. Setting WARN hides i.
        if (priority >= level) {
            // A null message, as from w(t) with a messageless throwable, prints as the text
            // "null".
            val trace = t?.let { "\n" + android.util.Log.getStackTraceString(it) } ?: ""
            android.util.Log.println(priority, TAG, "$message$trace")
        }
        // The logger gets every call, including those below the level, and gets the raw message
        // without the stack trace appended.
        logger?.log(priority, TAG, message, t)
    }
}
