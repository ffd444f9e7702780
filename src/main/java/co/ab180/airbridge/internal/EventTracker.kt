/*
 * Called to begin tracking. It starts EventSink and sends the start request in the background. It
 * also stores the Google advertising ID in SettingsStore, and it registers the LifecycleHandler
 * loop that maps lifecycle states to tracker calls. The start request and the advertising ID
 * lookup run in separate coroutines, with no order between them. awaitStart lets
 * AirbridgeDeviceInfoImpl wait for the start answer; because the deferred is completed after the
 * catch too, waiters are not left hanging on a failed request.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.LifecycleHandler.LifecycleState
import co.ab180.airbridge.internal.network.EventSender
import co.ab180.airbridge.internal.network.request.StartBody
import co.ab180.airbridge.internal.scrapper.ApiService
import co.ab180.airbridge.internal.scrapper.DeviceInfoScraper
import co.ab180.airbridge.internal.storage.preference.SettingsStore
import co.ab180.airbridge.internal.storage.preference.toDeviceInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import logging.Log
import org.koin.java.KoinJavaComponent

/**
 * Starts tracking: the event queue, the SDK's start request, whose answer ApiService keeps, and the
 * loop that hands lifecycle events to the tracker.
 */
class EventTracker {
    private val eventSink: EventSink by KoinJavaComponent.inject(EventSink::class.java)
    private val eventSender: EventSender by KoinJavaComponent.inject(EventSender::class.java)
    private val apiService: ApiService by KoinJavaComponent.inject(ApiService::class.java)
    private val scraper: DeviceInfoScraper by KoinJavaComponent.inject(DeviceInfoScraper::class.java)
    private val settings: SettingsStore by KoinJavaComponent.inject(SettingsStore::class.java)
    private val tracker: AirbridgeTracker by KoinJavaComponent.inject(AirbridgeTracker::class.java)

    /**
     * Completed only by the start coroutine, after either success or failure.
     */
    private val started = CompletableDeferred<Unit>()

    fun start() {
        eventSink.start()

        GlobalScope.launch(Dispatchers.IO) {
            try {
                // The body uses SettingsStore as it is when this coroutine runs. Only a successful
                // answer is stored.
                apiService.setInitResponse(eventSender.start(StartBody(settings.toDeviceInfo(), settings.user)))
            } catch (t: Throwable) {
                Log.w(t, "Failed to send the start request")
            }
            // Sits outside the try, so awaitStart also returns after an ApiException or a parse
            // failure.
            started.complete(Unit)
        }
        GlobalScope.launch(Dispatchers.IO) {
            // A null result leaves the stored platformAdId unchanged.
            scraper.getGoogleAdvertisingIdInfo()?.let { settings.platformAdId = it.id }
        }

        // Only state and dataString are used; the other three arguments are ignored.
        LifecycleHandler.startEventLoop { state, _, dataString, _, _ ->
            when (state) {
                // A launch sends no foreground event, only a deeplink open when dataString is
                // non-null.
                LifecycleState.LAUNCHED -> dataString?.let(tracker::handleDeeplink)
                LifecycleState.FOREGROUNDED -> {
                    tracker.onForeground()
                    // The foreground event is enqueued before the deeplink open.
                    dataString?.let(tracker::handleDeeplink)
                }
                LifecycleState.BACKGROUNDED -> tracker.onBackground()
                // STOPPED sends nothing.
                LifecycleState.STOPPED -> Unit
            }
        }
    }

    /** Returns once the start request has been answered or has failed. */
    suspend fun awaitStart() = started.await()
}
