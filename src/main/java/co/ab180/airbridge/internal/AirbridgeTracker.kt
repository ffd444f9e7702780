/*
 * Defines the tracking contract: events reported with a trigger that defaults to user, push token,
 * current user identity, on/off switch, deep links and app lifecycle transitions.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.event.Event
import co.ab180.airbridge.internal.network.model.EventType
import co.ab180.airbridge.internal.network.model.TriggerType

interface AirbridgeTracker {

    fun trackEvent(eventType: EventType, triggerType: TriggerType = TriggerType.USER, event: Event)

    fun setPushToken(token: String)

    /**
     * Every field defaults to null, so a caller can pass only the parts of the identity it has.
     */
    fun setCurrentUser(
        id: String? = null,
        email: String? = null,
        phone: String? = null,
        alias: Map<String, String>? = null,
        attrs: Map<String, Any>? = null
    )

    fun setEnabled(value: Boolean)

    fun handleDeeplink(deeplink: String)

    fun onForeground()

    fun onBackground()
}
