/*
 * An advertising ID, with whether limit ad tracking is on.
 */
package co.ab180.airbridge

data class AdvertisingIdInfo(val id: String, val isLimitAdTrackingEnabled: Boolean)
