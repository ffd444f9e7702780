package co.ab180.airbridge

import co.ab180.airbridge.internal.network.model.UserInfo
import co.ab180.airbridge.internal.storage.preference.SettingsStore

/**
 * The current user. Events sent after a change carry the new values.
 */
interface AirbridgeUser {
    var id: String?
    var email: String?
    var phone: String?
    var alias: Map<String, String>
    var attributes: Map<String, Any>
}

/**
 * Reads and writes the user kept in SettingsStore, the same one AirbridgeTracker.setCurrentUser sets.
 */
internal class AirbridgeUserImpl(private val settings: SettingsStore) : AirbridgeUser {
    /**
     * A missing stored user reads as an empty UserInfo, so the first setter starts from blank
     * fields.
     */
    private val user: UserInfo get() = settings.user ?: UserInfo()

    /**
     * Each setter copies the whole stored user and writes it back with only this field changed.
     */
    override var id: String?
        get() = user.id
        set(value) { settings.user = user.copy(id = value) }

    override var email: String?
        get() = user.email
        set(value) { settings.user = user.copy(email = value) }

    override var phone: String?
        get() = user.phone
        set(value) { settings.user = user.copy(phone = value) }

    /**
     * A null stored alias reads as empty. Setting alias replaces the whole map.
     */
    override var alias: Map<String, String>
        get() = user.alias ?: emptyMap()
        set(value) { settings.user = user.copy(alias = value) }

    override var attributes: Map<String, Any>
        get() = user.attrs ?: emptyMap()
        set(value) { settings.user = user.copy(attrs = value) }
}

/**
 * Returned while the SDK is disabled: reads are empty and writes are dropped.
 */
class AirbridgeUserNullImpl : AirbridgeUser {
    override var id: String?
        get() = null
        set(value) {}

    override var email: String?
        get() = null
        set(value) {}

    override var phone: String?
        get() = null
        set(value) {}

    override var alias: Map<String, String>
        get() = emptyMap()
        set(value) {}

    override var attributes: Map<String, Any>
        get() = emptyMap()
        set(value) {}
}
