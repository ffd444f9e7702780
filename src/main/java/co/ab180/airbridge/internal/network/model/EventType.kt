package co.ab180.airbridge.internal.network.model

/**
 * The kinds of event the tracker sends; the code is stored with each queued event and names the
 * event on the server.
 */
enum class EventType(val code: Int) {
    /**
     * The codes must stay fixed, because they are stored with queued events.
     */
    UNDEFINED(0),
    FOREGROUND(1),
    BACKGROUND(2),
    DEEPLINK_OPEN(3);

    object ErrorCodeFormatter {
        /**
         * Unknown codes print with their number, e.g. 7 gives "UNKNOWN(7)".
         */
        fun format(code: Int): String = values().firstOrNull { it.code == code }?.name ?: "UNKNOWN($code)"
    }
}

enum class TriggerType {
    USER,
    SDK,
    WEB
}
