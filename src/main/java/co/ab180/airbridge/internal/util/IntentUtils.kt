package co.ab180.airbridge.internal.util

import android.content.Intent
import android.net.Uri

/**
 * One flag on the intent: an intent the SDK has handled is disposed for its other readers.
 */
object IntentUtils {
    /**
     * The flag travels as an extra on the intent object itself.
     */
    private const val EXTRA_HANDLED = "co.ab180.airbridge.handled"

    fun isHandled(intent: Intent): Boolean = intent.getBooleanExtra(EXTRA_HANDLED, false)

    /**
     * Changes the given intent in place, so every holder of that same instance sees it as disposed
     * from then on.
     */
    fun markHandled(intent: Intent) {
        intent.putExtra(EXTRA_HANDLED, true)
    }
}

/**
 * The same test as IntentUtils.isHandled, under the name the lifecycle code uses.
 */
fun Intent.isDisposed(): Boolean = IntentUtils.isHandled(this)

/**
 * The referrer the activity was started with, as Activity.getReferrer reads it from the extras.
 */
@Suppress("DEPRECATION")
fun Intent.getReferrerUri(): Uri? =
    getParcelableExtra<Uri>(Intent.EXTRA_REFERRER) ?: getStringExtra(Intent.EXTRA_REFERRER_NAME)?.let(Uri::parse)
