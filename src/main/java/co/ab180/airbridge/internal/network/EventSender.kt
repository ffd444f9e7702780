/*
 * Wraps NetworkClient with the server's paths and bodies, all posted with the same token. Events
 * go to /apps/{name}/events/{type code}, links to /links, logs to /logs/{severity label} and the
 * start to /start. Answers that carry data are parsed with Gson into DeeplinkResponse or
 * InitResponse. Non-2xx answers throw ApiException from NetworkClient before any parsing.
 */
package co.ab180.airbridge.internal.network

import co.ab180.airbridge.internal.network.model.EventType
import co.ab180.airbridge.internal.network.model.InitResponse
import co.ab180.airbridge.internal.network.model.Severity
import co.ab180.airbridge.internal.network.request.EventBatch
import co.ab180.airbridge.internal.network.request.EventBody
import co.ab180.airbridge.internal.network.request.LinkBody
import co.ab180.airbridge.internal.network.request.StartBody
import com.google.gson.Gson

/**
 * Every request of the SDK to the server, under the app's name and token.
 */
class EventSender(private val name: String, private val token: String, private val client: NetworkClient) {

    /**
     * Only url is read from the link answer; Gson ignores any other keys.
     */
    class DeeplinkResponse(val url: String?)

    suspend fun send(type: Int, body: EventBody): NetworkResponse =
        client.post("/apps/$name/events/$type", token, body)

    /**
     * Uses UNDEFINED's code, 0, so the path ends in /events/0.
     */
    suspend fun send(body: EventBody): NetworkResponse = send(EventType.UNDEFINED.code, body)

    /**
     * Reports a click or impression of the link; with resolve the server answers its deeplink.
     */
    suspend fun resolveDeeplink(
        url: String,
        referrer: String?,
        identifier: String,
        type: String,
        resolve: Boolean
    ): DeeplinkResponse {
        val response = client.post("/apps/$name/links", token, LinkBody(url, referrer, identifier, type, resolve))
        /**
         * Gson returns null for a null or empty body, which becomes a response without a url;
         * AirbridgePlacement.click treats that as a failure.
         */
        return Gson().fromJson(response.body, DeeplinkResponse::class.java) ?: DeeplinkResponse(null)
    }

    suspend fun sendLogs(severity: Severity, batch: EventBatch): NetworkResponse =
        client.post("/apps/$name/logs/${severity.label}", token, batch)

    suspend fun start(body: StartBody): InitResponse =
        Gson().fromJson(client.post("/apps/$name/start", token, body).body, InitResponse::class.java)
}
