/*
 * Answers device and attribution queries in two forms: a suspend function, and a callback form
 * that runs its suspend twin through deliver. Each callback form launches a GlobalScope coroutine
 * on the main thread, so the callback is called there. The attribution waits on
 * EventTracker.awaitStart before it reads ApiService, so it stays suspended until
 * EventTracker.start's request has been answered or has failed. The alias writes read the stored
 * map, change one key in a copy and write the whole map back.
 */
package co.ab180.airbridge

import co.ab180.airbridge.internal.EventTracker
import co.ab180.airbridge.internal.scrapper.ApiService
import co.ab180.airbridge.internal.scrapper.DeviceInfoScraper
import co.ab180.airbridge.internal.storage.preference.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Device values come from DeviceInfoScraper, the UUID and aliases from SettingsStore, and the
 * attribution from the server's answer to the SDK's start, once EventTracker has it.
 */
internal class AirbridgeDeviceInfoImpl(
    private val apiService: ApiService,
    private val scraper: DeviceInfoScraper,
    private val eventTracker: EventTracker,
    private val settings: SettingsStore
) : AirbridgeDeviceInfo {

    /**
     * Runs the suspend form on the main thread and hands its result to the callback.
     */
    private fun <T> deliver(callback: AirbridgeCallback<T>, block: suspend () -> T) {
        // The Job is not returned, so the caller cannot cancel the delivery.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // If onSuccess itself throws, the catch passes that throwable to onFailure and
                // onComplete is skipped.
                callback.onSuccess(block())
                callback.onComplete()
            } catch (t: Throwable) {
                callback.onFailure(t)
            }
        }
    }

    override suspend fun getAttributionResult(): Map<String, String?>? {
        // Suspends until the start coroutine completes the deferred, whether the request succeeded
        // or failed.
        eventTracker.awaitStart()
        // Returns null when getInitResponse returns null or when the answer has no attribution.
        return apiService.getInitResponse()?.attribution
    }

    override fun getAttributionResult(callback: AirbridgeCallback<Map<String, String?>?>) =
        deliver(callback) { getAttributionResult() }

    override suspend fun getGalaxyStoreInstallReferrerDetails() = scraper.getGalaxyStoreInstallReferrerDetails()

    override fun getGalaxyStoreInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>) =
        deliver(callback) { getGalaxyStoreInstallReferrerDetails() }

    override suspend fun getGoogleAdvertisingIdInfo() = scraper.getGoogleAdvertisingIdInfo()

    override fun getGoogleAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo?>) =
        deliver(callback) { getGoogleAdvertisingIdInfo() }

    override suspend fun getGoogleInstallReferrerDetails() = scraper.getGoogleInstallReferrerDetails()

    override fun getGoogleInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>) =
        deliver(callback) { getGoogleInstallReferrerDetails() }

    override suspend fun getHuaweiAdvertisingIdInfo() = scraper.getHuaweiAdvertisingIdInfo()

    override fun getHuaweiAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo?>) =
        deliver(callback) { getHuaweiAdvertisingIdInfo() }

    override suspend fun getHuaweiInstallReferrerDetails() = scraper.getHuaweiInstallReferrerDetails()

    override fun getHuaweiInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>) =
        deliver(callback) { getHuaweiInstallReferrerDetails() }

    override suspend fun getOneStoreInstallReferrerDetails() = scraper.getOneStoreInstallReferrerDetails()

    override fun getOneStoreInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>) =
        deliver(callback) { getOneStoreInstallReferrerDetails() }

    override suspend fun getUUID(): String? = settings.deviceUUID

    override fun getUUID(callback: AirbridgeCallback<String?>) = deliver(callback) { getUUID() }

    override fun setDeviceAlias(key: String, value: String) {
        // Map plus pair gives a new map in which an existing key is overwritten: {a=1} + (a to 2)
        // is {a=2}.
        settings.deviceAlias = settings.deviceAlias + (key to value)
    }

    override fun removeDeviceAlias(key: String) {
        // Removing a key that is absent writes back an equal map.
        settings.deviceAlias = settings.deviceAlias - key
    }

    override fun clearDeviceAlias() {
        settings.deviceAlias = emptyMap()
    }
}
