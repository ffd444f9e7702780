/*
 * Collects error-level log messages into a local SQLite table named log and later uploads them
 * grouped by level. The log override filters messages, then builds a record with error, app and
 * session details in a coroutine and stores it through insertLog as one row. uploadLogs reads
 * every stored row, deletes those rows, and sends one batch per level through the event sender.
 * Both paths run in the same scope, so any uncaught failure reaches the shared exception handler.
 */
package co.ab180.airbridge.internal

import android.content.ContentValues
import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.internal.network.EventSender
import co.ab180.airbridge.internal.network.SessionFactory
import co.ab180.airbridge.internal.network.model.AppInfo
import co.ab180.airbridge.internal.network.model.ErrorInfo
import co.ab180.airbridge.internal.network.model.LogRecord
import co.ab180.airbridge.internal.network.model.Severity
import co.ab180.airbridge.internal.network.request.EventBatch
import co.ab180.airbridge.internal.storage.database.DatabaseHelper
import co.ab180.airbridge.internal.storage.preference.SettingsStore
import co.ab180.airbridge.internal.scrapper.ApiService
import co.ab180.airbridge.internal.scrapper.IdentityStore
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.koin.java.KoinJavaComponent
import logging.BaseLogger
import logging.Log
import java.util.UUID
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReportRunner : BaseLogger() {
    /**
     * Each dependency is resolved from Koin lazily on first access, so Koin must be started before
     * log or uploadLogs runs.
     */
    private val config by KoinJavaComponent.inject<AirbridgeConfig>(AirbridgeConfig::class.java)
    private val identityStore by KoinJavaComponent.inject<IdentityStore>(IdentityStore::class.java)

    private val reporter by KoinJavaComponent.inject<EventSender>(EventSender::class.java)
    private val apiService by KoinJavaComponent.inject<ApiService>(ApiService::class.java)
    private val database by KoinJavaComponent.inject<DatabaseHelper>(DatabaseHelper::class.java)
    private val settings by KoinJavaComponent.inject<SettingsStore>(SettingsStore::class.java)

    private val exceptionHandler = ReportExceptionHandler(CoroutineExceptionHandler)
    /**
     * The context has no dispatcher, so launched coroutines run on Dispatchers.Default;
     * CoroutineScope also adds a Job here.
     */
    private val scope = CoroutineScope(exceptionHandler)

    override fun log(priority: Int, tag: String?, message: String?, t: Throwable?) {
        // Returns before any coroutine is started, so disabled collection costs no database or
        // session work.
        if (!config.isErrorLogCollectionEnabled) {
            return
        }

        // Only ERROR (6) and ASSERT (7) pass; for example, a WARN message with priority 5 returns
        // here.
        if (priority < android.util.Log.ERROR) {
            return
        }

        scope.launch {
            val errorInfo = ErrorInfo(
                severity = Severity.fromPriority(priority).label,
                message = message,
                stackTrace = t?.stackTraceToString()
            )
            val appInfo = AppInfo(
                appToken = identityStore.appToken,
                version = identityStore.version.toString(),
                sdkVersion = identityStore.sdkVersion
            )
            // Session details are read at the time the record is built, not when it is uploaded.
            val initializeResponse = apiService.getInitResponse()
            val eventToken = apiService.eventToken
            val userId = apiService.getSignInedUser()?.id
            val isOptOut = apiService.getSignInedUser()?.isOptOut
            val deviceId = apiService.getDeviceInfo()?.id
            val isDeviceOptOut = apiService.getDeviceInfo()?.isOptOut

            val session = SessionFactory.create(
                identityStore,
                initializeResponse,
                eventToken,
                userId,
                isOptOut,
                deviceId,
                isDeviceOptOut,
                config.isLocationCollectionEnabled,
                settings.platformAdId
            )

            val data = LogRecord(
                uuid = UUID.randomUUID().toString(),
                sdkVersion = "M_A_v2.19.5",
                platform = config.platform,
                error = errorInfo,
                app = appInfo,
                sess = session,
                generationTime = System.currentTimeMillis()
            )

            // The raw priority is stored as the row's level, and uploadLogs maps it back with
            // Severity.fromPriority when sending.
            insertLog(priority, data)
        }
    }

    /**
     * The returned Job lets a caller wait for the read, delete and send steps to finish.
     */
    fun uploadLogs() = scope.launch {
        val db = database.writableDatabase

        val cursor = db.rawQuery("SELECT * FROM log", null)

        cursor.use {
            val uuids = mutableListOf<String>()
            // Groups records by level; for example, rows with levels 6, 6 and 7 give two batches,
            // one with two records and one with one.
            val logs = mutableMapOf<Int, MutableList<JsonElement>>()
            while (cursor.moveToNext()) {
                val uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"))
                val level = cursor.getInt(cursor.getColumnIndexOrThrow("level"))
                val data = cursor.getString(cursor.getColumnIndexOrThrow("data"))

                // Creates the list the first time a level is seen, so the add below always finds a
                // list.
                if (!logs.containsKey(level)) {
                    logs[level] = mutableListOf()
                }

                // Each stored JSON string is parsed back into a tree, so the batch carries the
                // records as JSON elements rather than strings.
                logs[level]?.add(JsonParser.parseString(data))
                uuids.add(uuid)
            }

            // Every row read is deleted before any level is sent, so a level whose send throws is
            // lost rather than retried on the next upload.
            uuids.forEach { db.delete("log", "uuid = ?", arrayOf(it)) }

            logs.forEach { (level, records) ->
                try {
                    reporter.sendLogs(
                        Severity.fromPriority(level),
                        EventBatch(System.currentTimeMillis(), records)
                    )
                } catch (t: Throwable) {
                    // a level that fails to send is dropped; its rows are already deleted
                }
            }
        }
    }

    /**
     * Registering under the CoroutineExceptionHandler key is what lets the coroutine machinery
     * find this element as the scope's handler.
     */
    private class ReportExceptionHandler(key: CoroutineContext.Key<*>) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Only logs the failure, so a crash in one log or upload coroutine does not propagate
            // further.
            Log.e(exception, "Unexpected exception emitted in report runner")
        }
    }

    /**
     * Moves the database write to Dispatchers.IO, away from the scope's default dispatcher.
     */
    private suspend fun insertLog(level: Int, data: LogRecord) = withContext(Dispatchers.IO) {
        val db = database.writableDatabase

        val values = ContentValues().apply {
            put("uuid", data.uuid)
            put("level", level)
            // The whole record is stored as one Gson JSON string, which uploadLogs parses back.
            put("data", Gson().toJson(data))
        }

        db.insert("log", null, values)
    }
}
