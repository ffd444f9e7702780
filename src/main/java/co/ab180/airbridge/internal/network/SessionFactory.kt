/*
 * Builds a Session, as a LogRecord carries it, from state passed in by the caller.
 */
package co.ab180.airbridge.internal.network

import co.ab180.airbridge.internal.network.model.InitResponse
import co.ab180.airbridge.internal.network.model.Session
import co.ab180.airbridge.internal.scrapper.IdentityStore

object SessionFactory {
    /**
     * deviceUUID comes from identityStore rather than from an argument. initialized is true
     * whenever initializeResponse is non-null, whatever it contains. Every other field is passed
     * through as given.
     */
    fun create(
        identityStore: IdentityStore,
        initializeResponse: InitResponse?,
        eventToken: String?,
        userId: String?,
        isOptOut: Boolean?,
        deviceId: String?,
        isDeviceOptOut: Boolean?,
        isLocationCollectionEnabled: Boolean,
        platformAdId: String?
    ) = Session(
        deviceUUID = identityStore.getIdentifier(),
        initialized = initializeResponse != null,
        eventToken = eventToken,
        userId = userId,
        isOptOut = isOptOut,
        deviceId = deviceId,
        isDeviceOptOut = isDeviceOptOut,
        isLocationCollectionEnabled = isLocationCollectionEnabled,
        platformAdId = platformAdId
    )
}
