/*
 * Implements AirbridgeDeviceInfo with no behaviour. Most suspend getters return null. The two
 * advertising-id getters return one fixed AdvertisingIdInfo, and getUUID returns a non-null empty
 * string. No callback variant ever invokes its callback. The alias methods ignore their arguments.
 */
package co.ab180.airbridge

class AirbridgeDeviceInfoNullImpl : AirbridgeDeviceInfo {
    /**
     * A single instance is shared by the Google and Huawei suspend getters, so both return the
     * same object.
     */
    private val advertisingIdInfo = AdvertisingIdInfo("", false)

    override suspend fun getAttributionResult(): Map<String, String?>? = null

    /**
     * The callback is never called, so a caller that waits for success or failure receives
     * neither.
     */
    override fun getAttributionResult(callback: AirbridgeCallback<Map<String, String?>?>) {
        // Do nothing
    }

    override suspend fun getGalaxyStoreInstallReferrerDetails(): ReferrerDetails? = null

    override fun getGalaxyStoreInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>) {
        // Do nothing
    }

    /**
     * Kotlin infers the return type as non-null AdvertisingIdInfo, which is allowed to override
     * the nullable declaration.
     */
    override suspend fun getGoogleAdvertisingIdInfo() = advertisingIdInfo

    override fun getGoogleAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo?>) {
        // Do nothing
    }

    override suspend fun getGoogleInstallReferrerDetails(): ReferrerDetails? = null

    override fun getGoogleInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>) {
        // Do nothing
    }

    override suspend fun getHuaweiAdvertisingIdInfo() = advertisingIdInfo

    override fun getHuaweiAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo?>) {
        // Do nothing
    }

    override suspend fun getHuaweiInstallReferrerDetails(): ReferrerDetails? = null

    override fun getHuaweiInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>) {
        // Do nothing
    }

    override suspend fun getOneStoreInstallReferrerDetails(): ReferrerDetails? = null

    override fun getOneStoreInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>) {
        // Do nothing
    }

    /**
     * The inferred type is non-null String, so unlike most getters here this one never returns
     * null.
     */
    override suspend fun getUUID() = ""

    override fun getUUID(callback: AirbridgeCallback<String?>) {
        // Do nothing
    }

    override fun setDeviceAlias(key: String, value: String) {
        // Do nothing
    }

    override fun removeDeviceAlias(key: String) {
        // Do nothing
    }

    override fun clearDeviceAlias() {
        // Do nothing
    }
}
