/*
 * Sends tracking-link clicks and impressions through EventSender, each in its own GlobalScope
 * coroutine whose Job is returned. A click resolves the link's deeplink on the IO dispatcher. Back
 * on the main thread, it starts a VIEW activity for the deeplink and, unless the click is
 * deferred, hands the deeplink to the tracker as a deeplink open. A failure is logged and, for
 * clicks, passed to the callback's onFailure; impressions report no result.
 */
package co.ab180.airbridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.internal.AirbridgeTracker
import co.ab180.airbridge.internal.network.EventSender
import co.ab180.airbridge.internal.scrapper.ApiService
import co.ab180.airbridge.internal.scrapper.IdentityStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Log

/**
 * Clicks and impressions of tracking links placed in the app. A deferred call (tracking not
 * started) reaches the server but hands nothing to the tracker.
 */
internal class AirbridgePlacement(
    private val context: Context,
    private val config: AirbridgeConfig,
    private val eventSender: EventSender,
    private val identityStore: IdentityStore,
    private val apiService: ApiService,
    private val tracker: AirbridgeTracker
) {
    /**
     * Sends the click, opens the deeplink the server answers and reports true to the callback.
     */
    fun click(trackingLink: String, deferred: Boolean, callback: AirbridgeCallback<Boolean>?): Job =
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Only the network call moves to IO; startActivity and the callbacks run on Main.
                val deeplink = withContext(Dispatchers.IO) {
                    // The click carries ApiService's referrer, and resolve is true so that the
                    // server answers with the deeplink.
                    eventSender.resolveDeeplink(
                        trackingLink,
                        apiService.fetchReferrer(),
                        identityStore.getIdentifier(),
                        "click",
                        true
                    ).url
                }
                // An absent or empty url counts as a failure, so no activity starts and onFailure
                // receives this exception.
                if (deeplink.isNullOrEmpty()) {
                    throw Exception("'$trackingLink' link has no deeplink for ${config.name}")
                }
                // The context need not be an Activity, and starting an activity from outside an
                // Activity requires FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                if (!deferred) {
                    tracker.handleDeeplink(deeplink)
                }
                callback?.onSuccess(true)
                callback?.onComplete()
            } catch (t: Throwable) {
                Log.w(t, "Failed to click $trackingLink")
                callback?.onFailure(t)
            }
        }

    fun impression(trackingLink: String, deferred: Boolean): Job = GlobalScope.launch(Dispatchers.IO) {
        try {
            // Sends no referrer and sets resolve to false, and the answer is dropped; a failure is
            // only logged.
            eventSender.resolveDeeplink(trackingLink, null, identityStore.getIdentifier(), "impression", false)
        } catch (t: Throwable) {
            Log.w(t, "Failed to send impression of $trackingLink")
        }
    }
}
