/*
 * Keeps the SDK's per-device settings in one private SharedPreferences file. Plain values sit
 * under their own keys, while the alias map, the user and the server's start response are stored
 * as Gson JSON strings. Getters read the preferences on every access, so the object caches nothing
 * and a set is seen by the next get. Writes go through apply, except the first device UUID, which
 * is written with commit before it is returned. toDeviceInfo gathers four of these values into the
 * device model.
 */
package co.ab180.airbridge.internal.storage.preference

import android.content.Context
import co.ab180.airbridge.internal.network.model.DeviceInfo
import co.ab180.airbridge.internal.network.model.InitResponse
import co.ab180.airbridge.internal.network.model.UserInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

interface SettingsStore {
    var lastTransmitTime: Long
    var platformAdId: String?

    /** Made once, on first read, and kept. */
    val deviceUUID: String
    var deviceAlias: Map<String, String>
    var user: UserInfo?
    var pushToken: String?
    var isEnabled: Boolean

    /** What the server answered to the SDK's start. */
    var initResponse: InitResponse?
}

class SettingsStoreImpl(context: Context) : SettingsStore {
    private val preferences = context.getSharedPreferences("co.ab180.airbridge", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * In SharedPreferences, putting a null String removes the key, so setting a nullable property
     * to null makes its getter answer null again.
     */
    private fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    /**
     * A missing key gives null without parsing. The TypeToken carries the full generic type, so
     * Gson can build a Map<String, String> rather than a raw map.
     */
    private fun <T> getJson(key: String, type: TypeToken<T>): T? =
        preferences.getString(key, null)?.let { gson.fromJson(it, type.type) }

    override var lastTransmitTime: Long
        get() = preferences.getLong("last_transmit_time", 0L)
        set(value) = preferences.edit().putLong("last_transmit_time", value).apply()

    override var platformAdId: String?
        get() = preferences.getString("platform_ad_id", null)
        set(value) = putString("platform_ad_id", value)

    override val deviceUUID: String
        /**
         * Synchronized so that two first reads on different threads cannot each make and store a
         * different UUID. commit is used instead of apply so the value is on disk before it is
         * handed out.
         */
        @Synchronized get() = preferences.getString("device_uuid", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("device_uuid", it).commit() }

    override var deviceAlias: Map<String, String>
        get() = getJson("device_alias", object : TypeToken<Map<String, String>>() {}) ?: emptyMap()
        set(value) = putString("device_alias", gson.toJson(value))

    override var user: UserInfo?
        get() = getJson("user", object : TypeToken<UserInfo>() {})
        set(value) = putString("user", value?.let(gson::toJson))

    override var pushToken: String?
        get() = preferences.getString("push_token", null)
        set(value) = putString("push_token", value)

    override var isEnabled: Boolean
        get() = preferences.getBoolean("enabled", true)
        set(value) = preferences.edit().putBoolean("enabled", value).apply()

    override var initResponse: InitResponse?
        get() = getJson("init_response", object : TypeToken<InitResponse>() {})
        set(value) = putString("init_response", value?.let(gson::toJson))
}

/** The device as events and the start request carry it. */
fun SettingsStore.toDeviceInfo() = DeviceInfo(deviceUUID, deviceAlias, platformAdId, pushToken)
