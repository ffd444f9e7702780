/*
 * The Airbridge object is the SDK's public entry point. init builds a Koin container of singletons
 * from the Application and config: storage, networking, device scrapers and trackers. The other
 * methods look components up in that container and delegate to them. Three atomic flags gate every
 * call. initialized lets init run once, and every other method throws IllegalStateException before
 * it. sdkEnabled, taken from config, turns the other methods into no-ops or null-object returns.
 * trackingStarted lets startTracking run once, and trackEvent calls made before it are dropped.
 */
package co.ab180.airbridge

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.event.StandardEventCategory
import co.ab180.airbridge.internal.AirbridgeLinkResolver
import co.ab180.airbridge.internal.EventSink
import co.ab180.airbridge.internal.EventQueue
import co.ab180.airbridge.internal.EventTracker
import co.ab180.airbridge.internal.AirbridgeTracker
import co.ab180.airbridge.internal.AirbridgeTrackerImpl
import co.ab180.airbridge.internal.ReportRunner
import co.ab180.airbridge.internal.context.ContextHolder
import co.ab180.airbridge.internal.network.EventSender
import co.ab180.airbridge.internal.network.NetworkClient
import co.ab180.airbridge.internal.network.model.TriggerType
import co.ab180.airbridge.internal.network.model.EventType
import co.ab180.airbridge.internal.scrapper.DeviceInfoScraper
import co.ab180.airbridge.internal.scrapper.IdentityStore
import co.ab180.airbridge.internal.scrapper.ApiService
import co.ab180.airbridge.internal.storage.preference.SettingsStore
import co.ab180.airbridge.internal.storage.database.DatabaseHelper
import co.ab180.airbridge.internal.hybrid.AirbridgeJavascriptInterface
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.dsl.module
import java.util.concurrent.atomic.AtomicBoolean
import logging.Log

object Airbridge {
    /**
     * Set by init and never cleared here, so a second init call is ignored even if it passes a
     * different config.
     */
    private val initialized: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set only by startTracking and never reset, not even by expireUser.
     */
    private val trackingStarted: AtomicBoolean = AtomicBoolean(false)
    /**
     * Overwritten from the config in init before anything reads it; every other method checks it
     * before touching koin.
     */
    private val sdkEnabled: AtomicBoolean = AtomicBoolean(true)

    /**
     * Assigned only on the enabled path of init, so it stays uninitialized when the SDK is
     * disabled; the sdkEnabled checks keep it from being read then.
     */
    private lateinit var koin: Koin

    /**
     * Initialize Airbridge SDK.
     */
    @JvmStatic
    fun init(application: Application, config: AirbridgeConfig) {
        // getAndSet claims initialization atomically, so among concurrent or repeated callers only
        // the first goes on.
        if (initialized.getAndSet(true)) {
            return
        }

        sdkEnabled.set(config.isSdkEnabled)

        if (!sdkEnabled.get()) {
            // When disabled, the app's own provider at authority
            // "<packageName>.AirbridgeContentProvider" is queried and the container is never
            // built; the returned value is not used.
            val providerUri = Uri.parse("content://${application.packageName}.AirbridgeContentProvider")
            application.contentResolver.query(providerUri, null, null, null, null)
            return
        }

        // startKoin registers a global Koin application, and the once-only guard above keeps this
        // code from reaching it twice.
        koin = startKoin {
            modules(
                module {
                    // The same Application is bound as Context so the factory objects can ask for
                    // a plain Context.
                    single<Application> { application }
                    single<Context> { application }
                },
                module {
                    // Factory objects serve as definitions; as singles, each is built lazily on
                    // first lookup and then reused.
                    single<SettingsStore>(definition = StorageSettingsStoreFactory)
                    single<DatabaseHelper>(definition = StorageDatabaseHelperFactory)
                },
                module {
                    single<NetworkClient> { NetworkClient() }
                    // Name and token are captured from config, and the NetworkClient single is
                    // shared with anything else that asks for it.
                    single<EventSender> { EventSender(config.name, config.token, get<NetworkClient>()) }
                },
                module {
                    single<DeviceInfoScraper>(definition = ScrapperDeviceInfoScraperFactory)
                    single<IdentityStore>(definition = ScrapperIdentityStoreFactory)
                    single<ApiService>(definition = ScrapperApiServiceFactory)
                },
                module {
                    single<AirbridgeConfig> { config }
                    single<ReportRunner> { ReportRunner() }
                    single<AirbridgeLinkResolver> { AirbridgeLinkResolver() }
                    single<EventTracker> { EventTracker() }
                    // Callers asking for EventSink receive an EventQueue instance.
                    single<EventSink> { EventQueue() }
                    single<AirbridgeTracker> { AirbridgeTrackerImpl() }
                })
        }.koin

        // Reset event buffer if needed.
        if (config.isResetEventBufferEnabled) {
            // A null where-clause deletes every row of the "event" table. This runs before logging
            // and tracking start, so events buffered by earlier runs are gone before anything is
            // sent.
            koin.scopeRegistry.rootScope.get<DatabaseHelper>().run {
                val db = writableDatabase
                db.delete("event", null, null)
                db.close()
            }
        }

        // Initialize Logger.
        Log.run {
            setLogLevel(config.logLevel)
            // The ReportRunner single becomes the log sink; startTracking later calls uploadLogs
            // on this same instance.
            setLogger(koin.scopeRegistry.rootScope.get<ReportRunner>())
        }

        // Attach Airbridge SDK to Application context.
        ContextHolder.attach(application)

        // Conditionally start tracking.
        if (config.isAutoStartTrackingEnabled) {
            // Auto-start runs only after the logger is set and the context is attached, the same
            // state a manual startTracking call would find.
            startTracking()
        }
    }

    /**
     * Start tracking events.
     */
    @JvmStatic
    fun startTracking() {
        // Order of checks: throw before init, silently return when disabled, then run only once.
        checkIfInitialized()
        if (!sdkEnabled.get()) {
            return
        }

        // Repeat calls only log, because trackingStarted is already true.
        if (trackingStarted.getAndSet(true)) {
            Log.i("Airbridge SDK already started tracking")
            return
        }

        // Logs are uploaded first. Then EventTracker starts, and only after that is onForeground
        // sent.
        koin.scopeRegistry.rootScope.get<ReportRunner>().uploadLogs()

        // Start EventTracker.
        koin.scopeRegistry.rootScope.get<EventTracker>().start()

        // expireUser calls the matching onBackground on the same tracker.
        koin.scopeRegistry.rootScope.get<AirbridgeTracker>().onForeground()
    }

    /**
     * Expires the current user.
     */
    @JvmStatic
    fun expireUser() {
        checkIfInitialized()
        if (!sdkEnabled.get()) {
            return
        }

        // Unlike trackEvent, this does not require tracking to have started and leaves
        // trackingStarted unchanged.
        koin.scopeRegistry.rootScope.get<AirbridgeTracker>().onBackground()
    }

    /**
     * Get the deeplink opened by intent.
     */
    @JvmStatic
    fun getDeeplink(intent: Intent, callback: AirbridgeCallback<Uri>) {
        checkIfInitialized()
        if (!sdkEnabled.get()) {
            return
        }

        // The resolver works asynchronously and invokes the callback itself; when the SDK is
        // disabled the callback is never called.
        koin.scopeRegistry.rootScope.get<AirbridgeLinkResolver>().resolveIntentUriAsync(intent, callback)
    }

    /**
     * Track an event.
     */
    @JvmStatic
    fun trackEvent(event: Event) {
        checkIfInitialized()
        if (!sdkEnabled.get()) {
            return
        }

        // Events sent before startTracking are discarded with an info log, not buffered.
        if (!trackingStarted.get()) {
            Log.i("The Event will be ignored because tracking is not started")
            return
        }

        // Every event arriving here is sent as type UNDEFINED with trigger USER.
        koin.scopeRegistry.rootScope.get<AirbridgeTracker>()
            .trackEvent(EventType.UNDEFINED, TriggerType.USER, event)
    }

    /**
     * JvmOverloads gives Java callers overloads for the trailing defaults. For example,
     * trackEvent("shop", "click") becomes Event("shop", "click", null, null, null, null) and goes
     * through the same checks.
     */
    @JvmStatic
    @JvmOverloads
    fun trackEvent(
        category: String,
        action: String? = null,
        label: String? = null,
        value: Number? = null,
        customAttributes: Map<String, Any>? = null,
        semanticAttributes: Map<String, Any>? = null
    ) = trackEvent(
        Event(
            category,
            action,
            label,
            value,
            customAttributes,
            semanticAttributes
        )
    )

    /**
     * Same as the String overload, but the category is a StandardEventCategory.
     */
    @JvmStatic
    @JvmOverloads
    fun trackEvent(
        category: StandardEventCategory,
        action: String? = null,
        label: String? = null,
        value: Number? = null,
        customAttributes: Map<String, Any>? = null,
        semanticAttributes: Map<String, Any>? = null
    ) =
        trackEvent(
            Event(
                category,
                action,
                label,
                value,
                customAttributes,
                semanticAttributes
            )
        )

    /**
     * Inject Airbridge javascript interface to WebView.
     */
    @JvmStatic
    fun setJavascriptInterface(webView: WebView, webToken: String) {
        checkIfInitialized()
        if (!sdkEnabled.get()) {
            return
        }

        // Pages in this WebView reach the interface under the JavaScript name "AirbridgeNative";
        // the webToken is handed to it and logged.
        webView.addJavascriptInterface(
            AirbridgeJavascriptInterface(
                webToken,
                koin.scopeRegistry.rootScope.get<SettingsStore>(),
                koin.scopeRegistry.rootScope.get<AirbridgeTracker>()
            ), "AirbridgeNative"
        )
        Log.i("Javascript interface has been injected ($webToken)")
    }

    /**
     * Register push token to Airbridge.
     */
    @JvmStatic
    fun registerPushToken(token: String) {
        checkIfInitialized()
        if (!sdkEnabled.get()) {
            return
        }

        // koin.get resolves from the same root scope used elsewhere.
        koin.get<AirbridgeTracker>().setPushToken(token)
    }

    /**
     * Click tracking link with Airbridge SDK.
     */
    @JvmStatic
    @JvmOverloads
    fun click(trackingLink: String, callback: AirbridgeCallback<Boolean>? = null) {
        // Same check as checkIfInitialized. When the SDK is disabled, the optional callback is
        // never invoked.
        if (!initialized.get()) {
            throw IllegalStateException("Airbridge SDK is not initialized")
        }
        if (!sdkEnabled.get()) {
            return
        }

        // A new AirbridgePlacement is built on each call over the shared singletons; the flag is
        // true while tracking has not started.
        AirbridgePlacement(
            koin.get<Context>(),
            koin.get<AirbridgeConfig>(),
            koin.get<EventSender>(),
            koin.get<IdentityStore>(),
            koin.get<ApiService>(),
            koin.get<AirbridgeTracker>()
        ).click(trackingLink, !trackingStarted.get(), callback)
    }

    /**
     * Impression tracking link with Airbridge SDK.
     */
    @JvmStatic
    fun impression(trackingLink: String) {
        checkIfInitialized()
        if (!sdkEnabled.get()) {
            return
        }

        // Same construction as click, and the same not-yet-tracking flag is passed.
        AirbridgePlacement(
            koin.get<Context>(),
            koin.get<AirbridgeConfig>(),
            koin.get<EventSender>(),
            koin.get<IdentityStore>(),
            koin.get<ApiService>(),
            koin.get<AirbridgeTracker>()
        ).impression(trackingLink, !trackingStarted.get())
    }

    @JvmStatic
    fun getCurrentUser(): AirbridgeUser {
        checkIfInitialized()
        if (!sdkEnabled.get()) {
            // When disabled, a null-object user is returned instead of throwing, so callers need
            // no null check.
            return AirbridgeUserNullImpl()
        }

        // Each call wraps the shared SettingsStore in a fresh AirbridgeUserImpl.
        return AirbridgeUserImpl(koin.get<SettingsStore>())
    }

    /**
     * Get device info. You can set alias on this.
     */
    @JvmStatic
    fun getDeviceInfo(): AirbridgeDeviceInfo {
        checkIfInitialized()
        if (!sdkEnabled.get()) {
            return AirbridgeDeviceInfoNullImpl()
        }

        // A new wrapper is built each call; the state behind it lives in the shared singletons.
        return AirbridgeDeviceInfoImpl(
            koin.get<ApiService>(),
            koin.get<DeviceInfoScraper>(),
            koin.get<EventTracker>(),
            koin.get<SettingsStore>()
        )
    }

    /**
     * Convenient method for getDeviceInfo(); set device alias.
     */
    @JvmStatic
    fun setDeviceAlias(key: String, value: String) {
        // The init and disabled checks come from getDeviceInfo; when disabled, the null
        // implementation receives the call.
        getDeviceInfo().setDeviceAlias(key, value)
    }

    /**
     * Convenient method for getDeviceInfo(); remove a device alias.
     */
    @JvmStatic
    fun removeDeviceAlias(key: String) {
        getDeviceInfo().removeDeviceAlias(key)
    }

    /**
     * Convenient method for getDeviceInfo(); reset all device aliases.
     */
    @JvmStatic
    fun clearDeviceAlias() {
        getDeviceInfo().clearDeviceAlias()
    }

    /**
     * Shared guard that every public method except init uses, directly or through delegation.
     */
    private fun checkIfInitialized() {
        if (!initialized.get()) {
            throw IllegalStateException("Airbridge SDK is not initialized")
        }
    }
}
