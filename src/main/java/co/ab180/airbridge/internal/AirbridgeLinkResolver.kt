/*
 * Decides whether a URL is an Airbridge link and turns an intent's data URI into the URI to open.
 * resolveIntentUri checks the link with isAirbridgeLink; for a match it passes the link and the
 * device identifier to eventSender.resolveDeeplink and parses the returned url; any other URI is
 * parsed and returned as it is. The async methods run this work on GlobalScope, with a callback on
 * the main dispatcher or, for referrers, silently on IO. The domain checks share one rule: only
 * http or https URLs with a non-empty host can match.
 */
package co.ab180.airbridge.internal

import android.content.Context
import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.AirbridgeCallback
import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.R
import co.ab180.airbridge.internal.network.EventSender
import co.ab180.airbridge.internal.network.request.EventBody
import co.ab180.airbridge.internal.scrapper.ApiService
import co.ab180.airbridge.internal.scrapper.IdentityStore
import co.ab180.airbridge.internal.util.IntentUtils
import org.koin.java.KoinJavaComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class AirbridgeLinkResolver {
    private val context: Context by KoinJavaComponent.inject(Context::class.java)
    private val config: AirbridgeConfig by KoinJavaComponent.inject(AirbridgeConfig::class.java)
    private val eventSender: EventSender by KoinJavaComponent.inject(EventSender::class.java)
    private val identityStore: IdentityStore by KoinJavaComponent.inject(IdentityStore::class.java)
    private val apiService: ApiService by KoinJavaComponent.inject(ApiService::class.java)

    /**
     * The set drops duplicates: a domain given both in config and in the resource array appears
     * once. It is rebuilt on each call, so it reflects the current config.
     */
    private fun getAllCustomDomains(): List<String> = buildSet {
        // Getting list of custom domains from Config programmatically
        config.customDomains.forEach(::add)
        // Getting list of custom domains from resources
        context.resources.getStringArray(R.array.co_ab180_airbridge_custom_domains).forEach(::add)
    }.toList()

    private fun isAirbridgeLink(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        if (isAirbridgeDomain(url)) return true
        return isDeeplinkPage(url)
    }

    /**
     * Returns null for an already handled intent or one without data, and throws when an Airbridge
     * link resolves to an empty url. The intent is marked before resolving, so a failed or
     * repeated call still counts as handled.
     */
    suspend fun resolveIntentUri(intent: Intent): Uri? {
        if (IntentUtils.isHandled(intent)) return null
        IntentUtils.markHandled(intent)

        val intentDataUriStr = intent.dataString ?: return null
        return when {
            isAirbridgeLink(intentDataUriStr) -> {
                val currentDevice = identityStore.getIdentifier()
                val resolvedDeeplink = eventSender.resolveDeeplink(
                    intentDataUriStr,
                    null,
                    currentDevice,
                    "server_to_server_click",
                    true
                )

                val resolvedDeeplinkUrl = resolvedDeeplink.url
                if (resolvedDeeplinkUrl.isNullOrEmpty()) {
                    throw Exception("'$intentDataUriStr' link seems not having any path")
                }

                Uri.parse(resolvedDeeplinkUrl)
            }
            else -> Uri.parse(intentDataUriStr)
        }
    }

    /**
     * Every throwable, coroutine cancellation included, is caught here, so callers only see null.
     */
    suspend fun sendRequest(body: EventBody): String? = try {
        eventSender.send(body)
            .body
    } catch (t: Throwable) {
        null
    }

    /**
     * onSuccess runs only for a non-null URI. An exception, even one thrown inside onSuccess, goes
     * to onFailure, and onComplete is then skipped.
     */
    fun resolveIntentUriAsync(intent: Intent, callback: AirbridgeCallback<Uri>): Job =
        GlobalScope.launch(Dispatchers.Main) {
            try {
                resolveIntentUri(intent)?.let { callback.onSuccess(it) }
                callback.onComplete()
            } catch (t: Throwable) {
                callback.onFailure(t)
            }
        }

    /**
     * Unlike resolveIntentUri, this passes a fetched referrer and false as the last flag.
     */
    fun resolveReferrerAsync(url: String): Job = GlobalScope.launch(Dispatchers.IO) {
        // Failures are ignored
        try {
            val referrer = apiService.fetchReferrer()
            val currentDevice = identityStore.getIdentifier()
            eventSender.resolveDeeplink(
                url,
                referrer,
                currentDevice,
                "server_to_server_click",
                false
            )
        } catch (t: Throwable) {
        }
    }

    fun isAirbridgeDomain(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val uri = Uri.parse(url)

        if (uri.scheme.isNullOrEmpty() || uri.host.isNullOrEmpty()) return false
        if (uri.scheme != httpScheme && uri.scheme != httpsScheme) return false

        // The domain itself and any of its subdomains count, e.g. "x.airbridge.io".
        return uri.host == airbridgeDomain || uri.host.toString().endsWith(".$airbridgeDomain")
    }

    fun hasAirbridgeQuery(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        if (isAirbridgeDomain(url) || isDeeplinkPage(url)) return true

        val queryParameterNames = Uri.parse(url).queryParameterNames
        return queryParameterNames.contains(airbridgeParam) || queryParameterNames.contains(referrerParam)
    }

    fun isDeeplinkPage(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val uri = Uri.parse(url)

        if (uri.scheme.isNullOrEmpty() || uri.host.isNullOrEmpty()) return false
        if (uri.scheme != httpScheme && uri.scheme != httpsScheme) return false

        if (uri.host == deeplinkDomain || uri.host.toString().endsWith(".$deeplinkDomain")) return true
        for (domain in getAllCustomDomains()) {
            if (Uri.parse(domain).host == uri.host || uri.host == domain) return true
        }
        return false
    }

    companion object {
        private const val httpScheme = "http"
        private const val httpsScheme = "https"
        private const val airbridgeDomain = "airbridge.io"
        private const val deeplinkDomain = "deeplink.page"
        private const val airbridgeParam = "airbridge"
        private const val referrerParam = "airbridge_referrer"
    }
}
