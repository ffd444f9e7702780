package co.ab180.airbridge.internal.network.request

import co.ab180.airbridge.internal.network.model.DeviceInfo
import co.ab180.airbridge.internal.network.model.TriggerType
import co.ab180.airbridge.internal.network.model.UserInfo
import com.google.gson.JsonElement
import java.util.UUID

/**
 * One event as it is queued and sent; sentAt is stamped when it goes out.
 */
class EventBody(
    val triggerType: TriggerType,
    val parent: Parent?,
    val device: DeviceInfo,
    val user: UserInfo?,
    val uuid: String = UUID.randomUUID().toString(),
    val createdAt: Long = System.currentTimeMillis(),
    var sentAt: Long = 0L
) {
    /** What the event is about: a custom event's context, or the deeplink opened. */
    data class Parent(val context: Context?, val deeplink: String? = null)

    /** A custom event; name is its category. */
    data class Context(
        val name: String,
        val action: String?,
        val label: String?,
        val value: Number?,
        val customAttributes: Map<String, Any>?,
        val semanticAttributes: Map<String, Any>?
    )
}

/** The start request: who is starting. */
data class StartBody(val device: DeviceInfo, val user: UserInfo?)

/** A tracking link's click or impression; resolve asks for the link's deeplink. */
data class LinkBody(val url: String, val referrer: String?, val identifier: String, val type: String, val resolve: Boolean)

/**
 * Body of sendLogs: each log is already JSON and is sent as it is, under one time.
 */
data class EventBatch(val time: Long, val logs: List<JsonElement>)
