package co.ab180.airbridge

/**
 * Each value comes in two forms: a suspend function that returns it, and an overload that delivers
 * it to an AirbridgeCallback. An implementation may return without ever invoking the callback, as
 * AirbridgeDeviceInfoNullImpl does, so callers of the callback forms should not wait on it without
 * a timeout. Results are nullable, but that implementation returns null for some getters and
 * non-null placeholders for others. A null check alone therefore does not show whether a real
 * value was obtained.
 */
interface AirbridgeDeviceInfo {
    /**
     * Coroutine API for getAttributionResult()
     * Returns the user's attribution data
     */
    suspend fun getAttributionResult(): Map<String, String?>?

    /**
     * Returns the user's attribution data
     *
     * @param callback Success or failure of the task
     */
    fun getAttributionResult(callback: AirbridgeCallback<Map<String, String?>?>)

    /**
     * Coroutine API for getGalaxyStoreInstallReferrerDetails()
     * Returns the Galaxy Store install referrer details
     */
    suspend fun getGalaxyStoreInstallReferrerDetails(): ReferrerDetails?

    /**
     * Returns the Galaxy Store install referrer details
     *
     * @param callback Success or failure of the task
     */
    fun getGalaxyStoreInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>)

    /**
     * Coroutine API for getGoogleAdvertisingIdInfo()
     * Returns the Google advertising id info
     */
    suspend fun getGoogleAdvertisingIdInfo(): AdvertisingIdInfo?

    /**
     * Returns the Google advertising id info
     *
     * @param callback Success or failure of the task
     */
    fun getGoogleAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo?>)

    /**
     * Coroutine API for getGoogleInstallReferrerDetails()
     * Returns the Google install referrer details
     */
    suspend fun getGoogleInstallReferrerDetails(): ReferrerDetails?

    /**
     * Returns the Google install referrer details
     *
     * @param callback Success or failure of the task
     */
    fun getGoogleInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>)

    /**
     * Coroutine API for getHuaweiAdvertisingIdInfo()
     * Returns the Huawei advertising id info
     */
    suspend fun getHuaweiAdvertisingIdInfo(): AdvertisingIdInfo?

    /**
     * Returns the Huawei advertising id info
     *
     * @param callback Success or failure of the task
     */
    fun getHuaweiAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo?>)

    /**
     * Coroutine API for getHuaweiInstallReferrerDetails()
     * Returns the Huawei install referrer details
     */
    suspend fun getHuaweiInstallReferrerDetails(): ReferrerDetails?

    /**
     * Returns the Huawei install referrer details
     *
     * @param callback Success or failure of the task
     */
    fun getHuaweiInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>)

    /**
     * Coroutine API for getOneStoreInstallReferrerDetails()
     * Returns the ONE store install referrer details
     */
    suspend fun getOneStoreInstallReferrerDetails(): ReferrerDetails?

    /**
     * Returns the ONE store install referrer details
     *
     * @param callback Success or failure of the task
     */
    fun getOneStoreInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>)

    /**
     * Coroutine API for getUUID()
     * Returns the device UUID
     */
    suspend fun getUUID(): String?

    /**
     * Returns the device UUID
     *
     * @param callback Success or failure of the task
     */
    fun getUUID(callback: AirbridgeCallback<String?>)

    /**
     * Sets the device alias for the given key
     *
     * @param key   key of the device alias
     * @param value value of the device alias
     */
    fun setDeviceAlias(key: String, value: String)

    /**
     * Removes the device alias with the given key
     *
     * @param key key of the device alias
     */
    fun removeDeviceAlias(key: String)

    /**
     * Removes all device aliases
     */
    fun clearDeviceAlias()
}
