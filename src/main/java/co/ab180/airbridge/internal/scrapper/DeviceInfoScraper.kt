/*
 * Reads advertising ids and install referrer details from services and a content provider of other
 * apps on the device. A bound-service lookup runs advertisingId or storeReferrer, then bind, then
 * transact. bind binds by action and package and waits for the connection. transact makes one raw
 * Binder call whose request starts with the interface descriptor. The five bound lookups differ
 * only in their action, package and descriptor strings. The provider lookup instead queries a
 * content URI on the IO dispatcher. Lookups report an absent service, a thrown exception or a
 * timeout as null.
 */
package co.ab180.airbridge.internal.scrapper

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import co.ab180.airbridge.AdvertisingIdInfo
import co.ab180.airbridge.ReferrerDetails
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

interface DeviceInfoScraper {
    suspend fun getGoogleAdvertisingIdInfo(): AdvertisingIdInfo?

    suspend fun getHuaweiAdvertisingIdInfo(): AdvertisingIdInfo?

    suspend fun getGoogleInstallReferrerDetails(): ReferrerDetails?

    suspend fun getHuaweiInstallReferrerDetails(): ReferrerDetails?

    suspend fun getGalaxyStoreInstallReferrerDetails(): ReferrerDetails?

    suspend fun getOneStoreInstallReferrerDetails(): ReferrerDetails?
}

/**
 * Asks each value of the device's own service or provider, through Android's public IPC. A value
 * is null when the device has no such service, or it does not answer in time.
 */
class DeviceInfoScraperImpl(private val context: Context) : DeviceInfoScraper {

    /**
     * Both advertising-id lookups share advertisingId and differ only in the service's action,
     * package and descriptor.
     */
    override suspend fun getGoogleAdvertisingIdInfo() =
        advertisingId("com.google.android.gms.ads.identifier.service.START", "com.google.android.gms",
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")

    override suspend fun getHuaweiAdvertisingIdInfo() =
        advertisingId("com.uodis.opendevice.OPENIDS_SERVICE", "com.huawei.hwid",
            "com.uodis.opendevice.aidl.OpenDeviceIdentifierService")

    /**
     * The three store lookups share storeReferrer. Each needs its store app installed, with a
     * service this app may bind; otherwise bind yields null.
     */
    override suspend fun getGoogleInstallReferrerDetails() =
        storeReferrer("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE", "com.android.vending",
            "com.google.android.finsky.externalreferrer.IGetInstallReferrerService")

    override suspend fun getGalaxyStoreInstallReferrerDetails() =
        storeReferrer("com.sec.android.app.samsungapps.referrer.BIND_GET_INSTALL_REFERRER_SERVICE",
            "com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.referrer.IGetInstallReferrerService")

    override suspend fun getOneStoreInstallReferrerDetails() =
        storeReferrer("com.onestore.extern.referrer.BIND_GET_INSTALL_REFERRER_SERVICE", "com.skt.skaf.A000Z00040",
            "com.onestore.extern.referrer.IGetInstallReferrerService")

    /** Huawei's app market answers through its provider: referrer, click time, install time. */
    override suspend fun getHuaweiInstallReferrerDetails(): ReferrerDetails? = withContext(Dispatchers.IO) {
        // A missing provider gives a null cursor and an empty cursor gives null. Any exception
        // from the query or the column reads is caught and also gives null.
        runCatching {
            // The only selection argument is this app's package name, with no selection string.
            // The columns of the first row are read by position: 0, 1 and 2.
            context.contentResolver.query(
                Uri.parse("content://com.huawei.appmarket.commondata/item/5"),
                null, null, arrayOf(context.packageName), null
            )?.use { if (it.moveToFirst()) ReferrerDetails(it.getString(0), it.getLong(1), it.getLong(2)) else null }
        }.getOrNull()
    }

    /** Transaction 1 answers the id, transaction 2 whether ad tracking is limited. */
    private suspend fun advertisingId(action: String, packageName: String, descriptor: String) =
        bind(action, packageName) { binder ->
            transact(binder, descriptor, 1, {}) { readString() }?.let { id ->
                AdvertisingIdInfo(id, transact(binder, descriptor, 2, { writeInt(1) }) { readInt() != 0 })
            }
        }

    /** Transaction 1 takes a Bundle with the package name and answers a Bundle of the details. */
    private suspend fun storeReferrer(action: String, packageName: String, descriptor: String) =
        bind(action, packageName) { binder ->
            val request = Bundle().apply { putString("package_name", context.packageName) }
            // Writing 1 before the Bundle is the AIDL marker for a non-null parcelable argument,
            // so the service reads the Bundle that follows it.
            transact(binder, descriptor, 1, { writeInt(1); request.writeToParcel(this, 0) }) {
                // Reads the same marker on the reply side. A 0 means the service returned no
                // Bundle, which gives null and so no ReferrerDetails.
                if (readInt() != 0) Bundle.CREATOR.createFromParcel(this) else null
            }?.let {
                // Bundle.getLong answers 0 for a missing key, so absent timestamps come out as 0
                // rather than null.
                ReferrerDetails(
                    it.getString("install_referrer"),
                    it.getLong("referrer_click_timestamp_seconds"),
                    it.getLong("install_begin_timestamp_seconds")
                )
            }
        }

    /**
     * Makes one synchronous Binder call. The request parcel starts with the interface token that
     * the service checks, followed by whatever write adds. The reply's exception header is read
     * before read runs, so an exception raised by the service is rethrown here. It then reaches
     * the runCatching in bind.
     */
    private fun <T> transact(binder: IBinder, descriptor: String, code: Int, write: Parcel.() -> Unit, read: Parcel.() -> T): T {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(descriptor)
            data.write()
            // Flags 0 make this a two-way call that blocks until the service has filled the reply.
            binder.transact(code, data, reply, 0)
            reply.readException()
            return reply.read()
        } finally {
            // Recycled in finally, so both parcels go back to Parcel's pool whether the call
            // succeeds or throws.
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Binds to the service that matches action in packageName, runs call once with its binder,
     * unbinds, and resumes with the result. The answer is null in three cases. bindService refuses
     * or throws SecurityException. The connection hands over a null binder, or call throws. Or no
     * connection arrives within BIND_TIMEOUT_MILLIS.
     */
    private suspend fun <T> bind(action: String, packageName: String, call: (IBinder) -> T?): T? =
        withTimeoutOrNull(BIND_TIMEOUT_MILLIS) {
            suspendCancellableCoroutine { continuation ->
                val connection = object : ServiceConnection {
                    // Connection callbacks come on the main thread, so call and its blocking
                    // transactions run there too.
                    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                        val result = service?.let { runCatching { call(it) }.getOrNull() }
                        // Unbinds as soon as the single call is done, before resuming, because the
                        // binder is not used again.
                        context.unbindService(this)
                        continuation.resume(result)
                    }

                    override fun onServiceDisconnected(name: ComponentName?) {}
                }
                val bound = try {
                    // setPackage limits the bind to that one package, so another app declaring the
                    // same action is never bound.
                    context.bindService(Intent(action).setPackage(packageName), connection, Context.BIND_AUTO_CREATE)
                } catch (e: SecurityException) {
                    false
                }
                // Without a bind no callback will come, so this ends the wait at once instead of
                // letting it run to the timeout.
                if (!bound) continuation.resume(null)
            }
        }

    companion object {
        /**
         * Three seconds for the whole lookup: binding, connecting and the transactions inside
         * call.
         */
        private const val BIND_TIMEOUT_MILLIS = 3_000L
    }
}
