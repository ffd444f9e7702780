/*
 * Data classes for what the SDK sends and what the server answers: the user and device that events
 * carry, the start answer, and the parts of a log record. Gson maps their property names to JSON
 * keys, so renaming a property changes the JSON the server sees.
 */
package co.ab180.airbridge.internal.network.model

/** The user events carry, as AirbridgeTracker.setCurrentUser names its fields. */
data class UserInfo(
    val id: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val alias: Map<String, String>? = null,
    val attrs: Map<String, Any>? = null
)

/** The device events carry. */
data class DeviceInfo(
    val uuid: String,
    val alias: Map<String, String>,
    val platformAdId: String?,
    val pushToken: String?
)

/** The server's answer to the SDK's start. */
data class InitResponse(
    val eventToken: String?,
    val user: Member?,
    val device: Member?,
    val attribution: Map<String, String?>?
) {
    /**
     * A user or device as the server's start answer reports it, with its opt-out flag.
     */
    data class Member(val id: String?, val isOptOut: Boolean)
}

data class AppInfo(val appToken: String, val version: String, val sdkVersion: String)

data class ErrorInfo(val severity: String, val message: String?, val stackTrace: String?)

data class Session(
    val deviceUUID: String,
    val initialized: Boolean,
    val eventToken: String?,
    val userId: String?,
    val isOptOut: Boolean?,
    val deviceId: String?,
    val isDeviceOptOut: Boolean?,
    val isLocationCollectionEnabled: Boolean,
    val platformAdId: String?
)

/**
 * One error log entry; sess is the Session built by SessionFactory.
 */
data class LogRecord(
    val uuid: String,
    val sdkVersion: String,
    val platform: String,
    val error: ErrorInfo,
    val app: AppInfo,
    val sess: Session,
    val generationTime: Long
)
