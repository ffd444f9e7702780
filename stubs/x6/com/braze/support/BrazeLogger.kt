// Stand-in: another SDK's logger, printing to android.util.Log under the tag "Braze".
package com.braze.support

object BrazeLogger {
    enum class Priority(val level: Int) {
        V(android.util.Log.VERBOSE),
        D(android.util.Log.DEBUG),
        I(android.util.Log.INFO),
        W(android.util.Log.WARN),
        E(android.util.Log.ERROR)
    }

    /**
     * Prints every priority; the real BrazeLogger drops messages below its set log level.
     */
    fun brazelog(priority: Priority = Priority.D, throwable: Throwable? = null, message: () -> String) {
        val trace = throwable?.let { "\n" + android.util.Log.getStackTraceString(it) } ?: ""
        android.util.Log.println(priority.level, "Braze", message() + trace)
    }
}
