// Stand-in: the rest of another SDK's bo.app package, which this project does not hold. Only what
// x6 constructs and calls, doing the plainest real thing; each step logs through BrazeLogger.
@file:Suppress("ClassName", "UNUSED_PARAMETER")

package bo.app

import android.app.AlarmManager
import android.content.Context
import com.braze.configuration.BrazeConfigurationProvider
import com.braze.managers.BrazeGeofenceManager
import com.braze.support.BrazeLogger.brazelog

// What x6's caller implements and hands in.
interface t3 {
    /** The current user id; empty when none is signed in. */
    fun a(): String
}

interface i2
interface e2
interface l2
interface k4
interface d2

// The manager graph's accessors, as x6 implements them.
interface a3 {
    fun a()
    fun b(): t0
    fun c(): p1
    fun d(): m4
    fun e(): e1
    fun f(): z1
    fun g(): f
    fun h(): f5
    fun i(): w6
    fun j(): j0
    fun k(): g0
    fun l(): l5
    fun m(): g1
    fun n(): n4
    fun o(): com.braze.managers.a
    fun p(): BrazeGeofenceManager
    fun q(): a0
    fun r(): n6
    fun s(): j1
    fun t(): d1
}

interface z1
interface o2

/** The event published when a flush is done. */
class w

/** Publishes events to whoever listens; here, the log. */
class e1(storageProvider: g5) {
    fun <T> a(event: T, eventClass: Class<T>) {
        brazelog { "Published ${eventClass.simpleName} event." }
    }
}

/** A cache of changes not yet flushed; a new cache has some. */
abstract class FlushableCache(private val key: String) {
    private var unflushed = true

    fun b(): Boolean = unflushed

    fun c() {
        unflushed = false
        brazelog { "Flushed ${javaClass.simpleName} for $key." }
    }
}

/** The user cache, keyed by user id and API key, or unkeyed. */
class w6 private constructor(key: String) : FlushableCache(key) {
    constructor(context: Context, registrationDataProvider: l2, storageProvider: g5, userId: String, apiKey: String) :
        this("$userId.$apiKey")

    constructor(context: Context, registrationDataProvider: l2, storageProvider: g5) : this("")
}

/** The device cache, keyed by user id and API key, or unkeyed. */
class j0 private constructor(key: String) : FlushableCache(key) {
    constructor(context: Context, userId: String, apiKey: String) : this("$userId.$apiKey")

    constructor(context: Context) : this("")
}

/** The data flush manager: keeps whether sessions are handled, and flushes. */
class g0(context: Context, eventDispatcher: e1, f0: f0, requestContextProvider: l5) {
    private var sessionHandlingEnabled = false

    fun a(enabled: Boolean) {
        sessionHandlingEnabled = enabled
    }

    fun g() {
        brazelog { "Data flushed (session handling: $sessionHandlingEnabled)." }
    }
}

/** The receiver manager. */
class f(
    configurationProvider: BrazeConfigurationProvider,
    eventDispatcher: e1,
    eventManager: o2,
    deviceDataBuilder: p0,
    requestContextProvider: l5,
    enableReceivers: Boolean
) {
    fun a(eventDispatcher: e1) {
        brazelog { "Receiver manager ran." }
    }
}

class n6(
    context: Context,
    sessionEventsPublisher: z1,
    eventDispatcher: e1,
    externalEventPublisher: i2,
    configurationProvider: BrazeConfigurationProvider,
    userId: String,
    apiKey: String
) {
    private val pending = mutableListOf<Any>()

    /** The in-app messages waiting to be shown. */
    fun d(): List<Any> = pending
}

class v1 {
    companion object {
        fun a() = v1()
    }
}

class g5(context: Context)
class y0(context: Context)
class l5(context: Context, apiKey: String)
class f0(context: Context)
class t0(requestContextProvider: l5, eventDispatcher: e1, context: Context, userId: String, apiKey: String)
class v5(context: Context, userId: String, apiKey: String)
class b1(userStorage: v5, eventDispatcher: e1)
class u5(context: Context, userId: String, apiKey: String)
class f1(userSettingsStorage: u5, eventDispatcher: e1)
class g1(eventQueue: f1)
class n4(context: Context, apiKey: String, userId: String, eventDispatcher: e1, requestContextProvider: l5)
class f5(context: Context, userId: String, apiKey: String)
class p(context: Context, eventDispatcher: e1, requestContextProvider: l5)
class m4(context: Context, apiKey: String, userId: String)
class h5(context: Context, userId: String, apiKey: String)
class j1(
    context: Context,
    apiKey: String,
    userId: String,
    eventDispatcher: e1,
    externalEventPublisher: i2,
    requestContextProvider: l5,
    sessionEventsPublisher: z1
)
class p1(context: Context, userId: String, sessionEventsPublisher: z1)
class a0(context: Context, userId: String, apiKey: String, sessionEventsPublisher: z1)

class t(
    context: Context,
    userEventManager: b1,
    eventDispatcher: e1,
    externalEventPublisher: i2,
    alarmManager: AlarmManager,
    sessionTimeoutSeconds: Int,
    sessionStartBasedTimeoutEnabled: Boolean
)

class o(
    context: Context,
    userId: String,
    apiKey: String,
    sessionManager: t,
    eventDispatcher: e1,
    configurationProvider: BrazeConfigurationProvider,
    requestContextProvider: l5,
    eventQueueProcessor: g1,
    enableSessionHandling: Boolean,
    responseProcessor: p,
    storageProvider: g5,
    pushTokenManager: n4,
    pushDeliveryManager: k4,
    deviceAttributesProvider: m4
) : z1

class x4(
    v1: v1,
    eventDispatcher: e1,
    externalEventPublisher: i2,
    featureFlagManager: p1,
    requestContextProvider: l5,
    configurationCache: a0,
    sessionEventsPublisher: z1,
    preferenceStorage: y0,
    dataFlushManager: g0
) : o2

class p0(
    userCache: w6,
    deviceDataProvider: d2,
    configurationProvider: BrazeConfigurationProvider,
    contentCardStorage: f5,
    requestDispatcher: h5,
    deviceCache: j0,
    deviceIdProvider: e2,
    eventDispatcher: e1
)

class d1(
    context: Context,
    attributionManager: com.braze.managers.a,
    receiverManager: f,
    sessionEventsPublisher: z1,
    userCache: w6,
    deviceCache: j0,
    inAppMessageManager: n6,
    pendingInAppMessages: List<Any>,
    eventQueueProcessor: g1,
    geofenceManager: BrazeGeofenceManager,
    externalEventPublisher: i2,
    configurationProvider: BrazeConfigurationProvider,
    configurationCache: a0,
    requestDispatcher: h5,
    requestContextProvider: l5,
    contentCardsManager: j1,
    pushDeliveryManager: k4
)
