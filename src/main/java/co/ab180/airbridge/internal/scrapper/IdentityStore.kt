/*
 * Answers the app token from the injected config, the app's version code from the package manager,
 * a fixed SDK version string, and the device UUID from the settings store. Config and settings are
 * injected lazily from Koin's global container, so Koin must be started before either property is
 * first read.
 */
package co.ab180.airbridge.internal.scrapper

import android.content.Context
import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.internal.storage.preference.SettingsStore
import org.koin.java.KoinJavaComponent

interface IdentityStore {
    val appToken: String

    /** The app's version code. */
    val version: Long
    val sdkVersion: String

    /** The device UUID. */
    fun getIdentifier(): String
}

class IdentityStoreImpl(private val context: Context) : IdentityStore {
    private val config: AirbridgeConfig by KoinJavaComponent.inject(AirbridgeConfig::class.java)
    private val settings: SettingsStore by KoinJavaComponent.inject(SettingsStore::class.java)

    override val appToken: String
        get() = config.token

    override val version: Long
        get() = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    override val sdkVersion: String = "2.19.5"

    override fun getIdentifier(): String = settings.deviceUUID
}
