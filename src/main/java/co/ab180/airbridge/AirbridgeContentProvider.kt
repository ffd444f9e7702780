package co.ab180.airbridge

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import co.ab180.airbridge.internal.LifecycleHandler
import co.ab180.airbridge.internal.context.ContextHolder

/**
 * Created with the app's process, before Application.onCreate, so lifecycle events from the start
 * are queued. Airbridge.init queries it when the SDK is disabled: it then lets go of the app and of
 * the queued events.
 */
class AirbridgeContentProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        (context?.applicationContext as? Application)?.let(ContextHolder::attach)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // Callbacks are unregistered first, so no activity can enqueue an event after the queue is
        // released.
        ContextHolder.detach()
        LifecycleHandler.release()
        // The query is only a signal to let go, so it returns no cursor.
        return null
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
