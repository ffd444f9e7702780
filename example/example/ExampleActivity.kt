/*
 * Asks Airbridge for the deeplink in the intent that opened this activity. On success it prints
 * the deeplink and tracks a product view whose action is the deeplink's last path segment; for a
 * deeplink ending in /summer-sale, the action is summer-sale. A failure is only printed.
 */
package example

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import co.ab180.airbridge.Airbridge
import co.ab180.airbridge.AirbridgeCallback
import co.ab180.airbridge.event.StandardEventCategory

/** Opened by a tracking link: shows where the link leads and tracks the visit. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Airbridge.getDeeplink(intent, object : AirbridgeCallback<Uri> {
            override fun onSuccess(result: Uri) {
                println("Deeplink: $result")
                Airbridge.trackEvent(StandardEventCategory.PRODUCT_VIEW, action = result.lastPathSegment)
            }

            override fun onFailure(throwable: Throwable) {
                println("No deeplink: $throwable")
            }

            override fun onComplete() {}
        })
    }
}
