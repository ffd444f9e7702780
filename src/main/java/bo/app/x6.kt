/*
 * Builds one object graph from the constructor's inputs and serves each member through the a3
 * overrides. Fields are created in declaration order, and most of them share the same
 * eventDispatcher, requestContextProvider, userId and apiKey. sessionEventsPublisher is built from
 * many earlier fields and is then handed to the managers declared after it. The init block runs
 * after every field initializer: it chooses the userCache and deviceCache variants, then builds
 * receiverManager and brazeFacade, which need those caches. a() starts an asynchronous flush of
 * the caches, receiverManager and dataFlushManager, and ends by dispatching a w event.
 */
package bo.app

import android.app.AlarmManager
import android.content.Context
import com.braze.configuration.BrazeConfigurationProvider
import com.braze.coroutine.BrazeCoroutineScope
import com.braze.managers.BrazeGeofenceManager
import com.braze.support.BrazeLogger
import com.braze.support.BrazeLogger.brazelog
import kotlinx.coroutines.launch

class x6(
    applicationContext: Context,
    offlineUserStorageProvider: t3,
    configurationProvider: BrazeConfigurationProvider,
    externalEventPublisher: i2,
    deviceIdProvider: e2,
    registrationDataProvider: l2,
    pushDeliveryManager: k4,
    enableReceivers: Boolean,
    enableSessionHandling: Boolean,
    deviceDataProvider: d2
) : a3 {
    /**
     * Read once at construction; every member below that takes userId gets this same value, and
     * the init block branches on it.
     */
    private val userId: String = offlineUserStorageProvider.a()
    private val apiKey: String = configurationProvider.brazeApiKey.toString()

    private val storageProvider: g5 = g5(applicationContext)
    private val preferenceStorage: y0 = y0(applicationContext)
    private val requestContextProvider: l5 =
        l5(applicationContext, apiKey)
    private val eventDispatcher: e1 = e1(storageProvider)
    private val eventStorage: t0 =
        t0(
            requestContextProvider, eventDispatcher, applicationContext, userId, apiKey
        )
    private val userStorage: v5 =
        v5(applicationContext, userId, apiKey)
    private val userEventManager: b1 =
        b1(userStorage, eventDispatcher)
    private val dataFlushManager: g0 = g0(
        applicationContext, eventDispatcher, f0(applicationContext), requestContextProvider
    )
    /**
     * Public rather than reached through an a3 accessor; the cast expects the context to return an
     * AlarmManager, and both timeout settings are read only here, at construction.
     */
    val sessionManager: t = bo.app.t(
        applicationContext,
        userEventManager,
        eventDispatcher,
        externalEventPublisher,
        applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager,
        configurationProvider.sessionTimeoutSeconds,
        configurationProvider.isSessionStartBasedTimeoutEnabled
    )
    private val userSettingsStorage: u5 =
        u5(applicationContext, userId, apiKey)
    private val eventQueue: f1 =
        f1(userSettingsStorage, eventDispatcher)
    private val eventQueueProcessor: g1 = g1(eventQueue)
    private val pushTokenManager: n4 = n4(
        applicationContext, apiKey, userId, eventDispatcher, requestContextProvider
    )
    private val contentCardStorage: f5 =
        f5(applicationContext, userId, apiKey)
    /**
     * Public like sessionManager, and it shares eventDispatcher and requestContextProvider with
     * the other members.
     */
    val responseProcessor: p = bo.app.p(
        applicationContext, eventDispatcher, requestContextProvider
    )
    private val deviceAttributesProvider: m4 =
        m4(applicationContext, apiKey, userId)
    private val requestDispatcher: h5 =
        h5(applicationContext, userId, apiKey)
    /**
     * Declared as z1 but built as bo.app.o from fourteen inputs that must already exist. Kotlin
     * runs property initializers in text order, so this has to stay below all of them and above
     * the members that receive it: inAppMessageManager, geofenceManager, attributionManager,
     * contentCardsManager, featureFlagManager and configurationCache.
     */
    private val sessionEventsPublisher: z1 = bo.app.o(
        applicationContext,
        userId,
        apiKey,
        sessionManager,
        eventDispatcher,
        configurationProvider,
        requestContextProvider,
        eventQueueProcessor,
        enableSessionHandling,
        responseProcessor,
        storageProvider,
        pushTokenManager,
        pushDeliveryManager,
        deviceAttributesProvider
    )
    private val inAppMessageManager: n6 = n6(
        applicationContext,
        sessionEventsPublisher,
        eventDispatcher,
        externalEventPublisher,
        configurationProvider,
        userId,
        apiKey
    )
    private val geofenceManager: BrazeGeofenceManager = BrazeGeofenceManager(
        applicationContext,
        apiKey,
        sessionEventsPublisher,
        configurationProvider,
        requestContextProvider,
        eventDispatcher
    )
    private val attributionManager: com.braze.managers.a = com.braze.managers.a(
        applicationContext, sessionEventsPublisher, configurationProvider
    )
    private val contentCardsManager: j1 = j1(
        applicationContext,
        apiKey,
        userId,
        eventDispatcher,
        externalEventPublisher,
        requestContextProvider,
        sessionEventsPublisher
    )
    private val featureFlagManager: p1 =
        p1(applicationContext, userId, sessionEventsPublisher)
    private val configurationCache: a0 = a0(
        applicationContext, userId, apiKey, sessionEventsPublisher
    )
    /**
     * Declared as o2 but built as x4 from v1.a() and earlier fields; within this class it is only
     * passed on to receiverManager in init.
     */
    private val eventManager: o2 = x4(
        v1.a(),
        eventDispatcher,
        externalEventPublisher,
        featureFlagManager,
        requestContextProvider,
        configurationCache,
        sessionEventsPublisher,
        preferenceStorage,
        dataFlushManager
    )
    /**
     * Assigned only through the setters, which init calls before anything reads these fields;
     * reading them through i(), j() or a() before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var userCache: w6
    private lateinit var deviceCache: j0

    /**
     * These have no initializer, so Kotlin requires the init block to assign each exactly once,
     * after the caches exist.
     */
    private val receiverManager: f
    private val brazeFacade: d1

    /**
     * A later call changes only what i() and a() see here; p0 and d1 were handed the earlier
     * object during init.
     */
    fun setUserCache(userCache: w6) {
        this.userCache = userCache
    }

    fun setDeviceCache(deviceCache: j0) {
        this.deviceCache = deviceCache
    }

    /**
     * Each a3 accessor returns a field fixed at construction, so repeated calls return the same
     * object.
     */
    override fun b(): t0 = eventStorage

    override fun c(): p1 = featureFlagManager

    override fun d(): m4 = deviceAttributesProvider

    override fun e(): e1 = eventDispatcher

    override fun f(): z1 = sessionEventsPublisher

    override fun g(): f = receiverManager

    override fun h(): f5 = contentCardStorage

    override fun i(): w6 = userCache

    override fun j(): j0 = deviceCache

    override fun k(): g0 = dataFlushManager

    override fun l(): l5 = requestContextProvider

    override fun m(): g1 = eventQueueProcessor

    override fun n(): n4 = pushTokenManager

    override fun o(): com.braze.managers.a = attributionManager

    override fun p(): BrazeGeofenceManager = geofenceManager

    override fun q(): a0 = configurationCache

    override fun r(): n6 = inAppMessageManager

    override fun s(): j1 = contentCardsManager

    override fun t(): d1 = brazeFacade

    /**
     * Flushes pending user and device cache changes and the data flush manager,
     * then publishes a flush event.
     */
    override fun a() {
        // The block runs on BrazeCoroutineScope, so a() returns before any flushing happens and
        // gives callers nothing to wait on.
        BrazeCoroutineScope.launch {
            try {
                // Each cache is flushed with c() only when its b() returns true, and the user
                // cache is handled before the device cache.
                if (userCache.b()) {
                    brazelog(priority = BrazeLogger.Priority.I) { "Flushing user cache." }
                    userCache.c()
                    brazelog { "User cache flushed." }
                }
                if (deviceCache.b()) {
                    brazelog(priority = BrazeLogger.Priority.I) { "Flushing device cache." }
                    deviceCache.c()
                    brazelog { "Device cache flushed." }
                }
                // This sits in the same try as the cache flushes, so an exception from either
                // cache skips it.
                receiverManager.a(eventDispatcher)
            } catch (e: Exception) {
                brazelog(BrazeLogger.Priority.W, e) { "Failed to flush user and device caches." }
            }
            // A separate try lets dataFlushManager.g() run even when the block above failed.
            try {
                dataFlushManager.g()
            } catch (e: Exception) {
                brazelog(BrazeLogger.Priority.W, e) { "Failed to flush data." }
            }
            // Dispatched after both try blocks, so it is sent whether or not either one caught an
            // Exception; a new w instance is passed together with its class.
            eventDispatcher.a(w(), w::class.java)
        }
    }

    init {
        // Caches are only keyed by user id and API key when a user id is present.
        if (userId != "") {
            setUserCache(
                w6(
                    applicationContext,
                    registrationDataProvider,
                    storageProvider,
                    userId,
                    apiKey
                )
            )
            setDeviceCache(j0(applicationContext, userId, apiKey))
        } else {
            setUserCache(w6(applicationContext, registrationDataProvider, storageProvider))
            setDeviceCache(j0(applicationContext))
        }
        // Built only after both setters have run, because it reads the lateinit caches; it is a
        // local value and reaches the rest of the graph only through receiverManager.
        val deviceDataBuilder = p0(
            userCache,
            deviceDataProvider,
            configurationProvider,
            contentCardStorage,
            requestDispatcher,
            deviceCache,
            deviceIdProvider,
            eventDispatcher
        )
        // Receives enableSessionHandling, the same flag given to sessionEventsPublisher, and is
        // called before receiverManager exists.
        dataFlushManager.a(enableSessionHandling)
        receiverManager = bo.app.f(
            configurationProvider,
            eventDispatcher,
            eventManager,
            deviceDataBuilder,
            requestContextProvider,
            enableReceivers
        )
        // Built last because it takes receiverManager and both caches; inAppMessageManager.d() is
        // evaluated once, here, at construction.
        brazeFacade = d1(
            applicationContext,
            attributionManager,
            receiverManager,
            sessionEventsPublisher,
            userCache,
            deviceCache,
            inAppMessageManager,
            inAppMessageManager.d(),
            eventQueueProcessor,
            geofenceManager,
            externalEventPublisher,
            configurationProvider,
            configurationCache,
            requestDispatcher,
            requestContextProvider,
            contentCardsManager,
            pushDeliveryManager
        )
    }
}
