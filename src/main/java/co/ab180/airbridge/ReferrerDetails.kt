package co.ab180.airbridge

/**
 * An install referrer as a store reports it; the times are in seconds since the epoch.
 */
data class ReferrerDetails(
    val referrer: String?,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long
)
