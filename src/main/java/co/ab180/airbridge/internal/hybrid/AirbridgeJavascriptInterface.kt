package co.ab180.airbridge.internal.hybrid

import android.webkit.JavascriptInterface
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.internal.AirbridgeTracker
import co.ab180.airbridge.internal.network.model.EventType
import co.ab180.airbridge.internal.network.model.TriggerType
import co.ab180.airbridge.internal.network.model.UserInfo
import co.ab180.airbridge.internal.storage.preference.SettingsStore
import com.google.gson.Gson

/**
 * What a web page in the app calls as window.AirbridgeNative: its events and user reach the
 * tracker; it reads the web token it was given and the device UUID, so its own events join the
 * app's.
 */
class AirbridgeJavascriptInterface(
    private val webToken: String,
    private val settings: SettingsStore,
    private val tracker: AirbridgeTracker
) {
    private val gson = Gson()

    @JavascriptInterface
    fun getWebToken(): String = webToken

    @JavascriptInterface
    fun getDeviceUUID(): String = settings.deviceUUID

    /**
     * payload: {"category", "action", "label", "value", "customAttributes", "semanticAttributes"}
     */
    @JavascriptInterface
    fun trackEvent(payload: String) {
        // Web events are sent as UNDEFINED with trigger WEB, which tells them apart from the app's
        // own.
        tracker.trackEvent(EventType.UNDEFINED, TriggerType.WEB, gson.fromJson(payload, Event::class.java))
    }

    /**
     * payload: {"id", "email", "phone", "alias", "attrs"}
     */
    @JavascriptInterface
    fun setUser(payload: String) {
        val user = gson.fromJson(payload, UserInfo::class.java)
        // Replaces the whole user, as setCurrentUser does. Fields missing from the payload become
        // null.
        tracker.setCurrentUser(user.id, user.email, user.phone, user.alias, user.attrs)
    }
}
