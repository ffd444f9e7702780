// Stand-in: another SDK's configuration, which x6's caller builds; only what x6 reads.
package com.braze.configuration

class BrazeConfigurationProvider(
    val brazeApiKey: String,
    val sessionTimeoutSeconds: Int = 10,
    val isSessionStartBasedTimeoutEnabled: Boolean = false
)
