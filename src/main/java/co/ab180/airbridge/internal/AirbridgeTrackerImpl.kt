/*
 * Turns tracker calls into queued events. Each track call builds an EventBody from the current
 * SettingsStore values and hands it to EventSink in an IO coroutine. The push token, user and
 * enabled setters only write SettingsStore, so they affect only events enqueued after them.
 * EventSink and SettingsStore come from Koin on first use, so Koin must have them registered
 * before the first call.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.event.Event
import co.ab180.airbridge.internal.network.model.EventType
import co.ab180.airbridge.internal.network.model.TriggerType
import co.ab180.airbridge.internal.network.model.UserInfo
import co.ab180.airbridge.internal.network.request.EventBody
import co.ab180.airbridge.internal.storage.preference.SettingsStore
import co.ab180.airbridge.internal.storage.preference.toDeviceInfo
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

/**
 * Builds an EventBody for each call, with the device, user and push token kept in SettingsStore,
 * and enqueues it. While disabled, no event is enqueued.
 */
class AirbridgeTrackerImpl : AirbridgeTracker {
    private val eventSink: EventSink by KoinJavaComponent.inject(EventSink::class.java)
    private val settings: SettingsStore by KoinJavaComponent.inject(SettingsStore::class.java)
    /**
     * Launched enqueue calls run on IO under ExceptionLogger.
     */
    private val scope = CoroutineScope(Dispatchers.IO + ExceptionLogger(CoroutineExceptionHandler))

    private fun enqueue(type: EventType, triggerType: TriggerType, parent: EventBody.Parent?) {
        // The flag is checked at call time, so events enqueued before disabling are not withdrawn.
        if (!settings.isEnabled) return
        // Device and user are read on the caller's thread, so the body keeps the values of the
        // moment of the call even if the user changes before EventSink runs.
        val body = EventBody(triggerType, parent, settings.toDeviceInfo(), settings.user)
        scope.launch { eventSink.enqueue(type, body) }
    }

    override fun trackEvent(eventType: EventType, triggerType: TriggerType, event: Event) = enqueue(
        eventType,
        triggerType,
        EventBody.Parent(
            EventBody.Context(
                event.category,
                event.action,
                event.label,
                event.value,
                event.customAttributes,
                event.semanticAttributes
            )
        )
    )

    override fun setPushToken(token: String) {
        settings.pushToken = token
    }

    override fun setCurrentUser(
        id: String?,
        email: String?,
        phone: String?,
        alias: Map<String, String>?,
        attrs: Map<String, Any>?
    ) {
        settings.user = UserInfo(id, email, phone, alias, attrs)
    }

    override fun setEnabled(value: Boolean) {
        settings.isEnabled = value
    }

    /**
     * A deeplink open has no context, only the deeplink string in Parent.
     */
    override fun handleDeeplink(deeplink: String) =
        enqueue(EventType.DEEPLINK_OPEN, TriggerType.SDK, EventBody.Parent(null, deeplink))

    /**
     * Lifecycle events carry no parent.
     */
    override fun onForeground() = enqueue(EventType.FOREGROUND, TriggerType.SDK, null)

    override fun onBackground() = enqueue(EventType.BACKGROUND, TriggerType.SDK, null)
}
