/*
 * Keeps the server's start response in the settings store and reads the event token, signed-in
 * user and device member out of it on every call, so the getters hold no copy and all answer null
 * until a response is stored. The referrer lookup goes through the Google install referrer query
 * of DeviceInfoScraperImpl.
 */
package co.ab180.airbridge.internal.scrapper

import android.content.Context
import co.ab180.airbridge.internal.network.model.InitResponse
import co.ab180.airbridge.internal.storage.preference.SettingsStore

/**
 * What the server answered to the SDK's start, kept across launches, and the install referrer the
 * device reports.
 */
interface ApiService {
    fun getInitResponse(): InitResponse?

    fun setInitResponse(response: InitResponse)

    val eventToken: String?

    fun getSignInedUser(): InitResponse.Member?

    fun getDeviceInfo(): InitResponse.Member?

    suspend fun fetchReferrer(): String?
}

class ApiServiceImpl(private val context: Context, private val settings: SettingsStore) : ApiService {
    override fun getInitResponse(): InitResponse? = settings.initResponse

    override fun setInitResponse(response: InitResponse) {
        settings.initResponse = response
    }

    override val eventToken: String?
        get() = getInitResponse()?.eventToken

    override fun getSignInedUser(): InitResponse.Member? = getInitResponse()?.user

    override fun getDeviceInfo(): InitResponse.Member? = getInitResponse()?.device

    /**
     * Builds a new scraper on each call, so nothing is cached between calls. The answer is null
     * when the store service is absent, fails, or misses the bind timeout.
     */
    override suspend fun fetchReferrer(): String? =
        DeviceInfoScraperImpl(context).getGoogleInstallReferrerDetails()?.referrer
}
