/*
 * The severity of a log batch; label is the final path segment that EventSender.sendLogs posts to.
 */
package co.ab180.airbridge.internal.network.model

import android.util.Log

enum class Severity(val label: String) {
    DEBUG("debug"),
    INFO("info"),
    WARNING("warning"),
    ERROR("error"),
    FATAL("fatal");

    companion object {
        /**
         * Maps android.util.Log priorities by threshold: Log.WARN (5) gives WARNING, and VERBOSE
         * or DEBUG give DEBUG.
         */
        fun fromPriority(priority: Int): Severity = when {
            priority >= Log.ASSERT -> FATAL
            priority >= Log.ERROR -> ERROR
            priority >= Log.WARN -> WARNING
            priority >= Log.INFO -> INFO
            else -> DEBUG
        }
    }
}
