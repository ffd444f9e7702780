package co.ab180.airbridge

/**
 * Settings read by Airbridge.init. Only the app name and token are required; every other value has
 * a plain default.
 */
class AirbridgeConfig @JvmOverloads constructor(
    val name: String,
    val token: String,
    val isSdkEnabled: Boolean = true,
    val isResetEventBufferEnabled: Boolean = false,
    /** An android.util.Log priority; SDK messages below it are not printed. */
    val logLevel: Int = android.util.Log.INFO,
    val isAutoStartTrackingEnabled: Boolean = true,
    val customDomains: List<String> = emptyList(),
    val eventTransmitIntervalMillis: Long = 0L,
    val eventMaximumBufferCount: Long = 1000L,
    /** In characters of the stored JSON bodies. */
    val eventMaximumBufferSize: Long = 1024L * 1024L,
    val isErrorLogCollectionEnabled: Boolean = true,
    val platform: String = "android",
    val isLocationCollectionEnabled: Boolean = false
)
