/*
 * Stores events in the local "event" table and sends them one at a time, oldest first, through the
 * event sender. enqueue checks the buffer limits, inserts the serialized event and calls
 * scheduleFlush, which starts a flush coroutine unless one is already active. That coroutine reads
 * rows in batches of 100, waits out the transmit interval measured from the stored last transmit
 * time, sends each event and deletes its row. Rows rejected with a 4xx status are dropped, while
 * network failures and other API errors end the pass and restart it after a growing backoff. A row
 * stays in the table until it is sent or rejected, so unsent events survive stop and are picked up
 * again by start or the next enqueue.
 */
package co.ab180.airbridge.internal

import android.content.ContentValues
import android.database.DatabaseUtils
import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.internal.network.EventSender
import co.ab180.airbridge.internal.network.request.EventBody
import co.ab180.airbridge.internal.network.model.EventType
import co.ab180.airbridge.internal.network.ApiException
import co.ab180.airbridge.internal.storage.database.DatabaseHelper
import co.ab180.airbridge.internal.storage.preference.SettingsStore
import com.google.gson.Gson
import org.koin.java.KoinJavaComponent
import java.net.ConnectException
import java.net.UnknownHostException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import logging.Log

class EventQueue : EventSink {

    /**
     * Dependencies are resolved lazily from Koin on first use, so the container must provide these
     * types before enqueue or start runs.
     */
    private val config: AirbridgeConfig by KoinJavaComponent.inject(AirbridgeConfig::class.java)
    private val eventSender: EventSender by KoinJavaComponent.inject(EventSender::class.java)
    private val databaseHelper: DatabaseHelper by KoinJavaComponent.inject(DatabaseHelper::class.java)
    private val settingsStore: SettingsStore by KoinJavaComponent.inject(SettingsStore::class.java)
    /**
     * Passing the CoroutineExceptionHandler key makes this logger the scope's exception handler;
     * the scope names no dispatcher, so launched flushes start on Dispatchers.Default and switch
     * to IO for database work.
     */
    private val exceptionHandler = ExceptionLogger(CoroutineExceptionHandler)
    private val scope = CoroutineScope(exceptionHandler)
    /**
     * The current flush coroutine; scheduleFlush reads and replaces it, and it is set to null when
     * a pass ends without error or before a retry.
     */
    private var flushJob: Job? = null
    /**
     * Keeps flushEvents calls serial, so a job started while an earlier one is still unwinding
     * waits instead of reading the same rows at the same time.
     */
    private val flushMutex = Mutex()


    /**
     * Sleeps for whatever remains of the configured interval since the last transmit, then stamps
     * a new transmit time and returns it. Example: with an interval of 1000 ms and a last transmit
     * 400 ms before timeInMillis, delta is 400 and diff is 600, so it waits 600 ms; if 1500 ms had
     * passed, diff is negative and it returns at once.
     */
    private suspend fun awaitTransmitInterval(timeInMillis: Long): Long {
        val delta = timeInMillis - settingsStore.lastTransmitTime
        val diff = config.eventTransmitIntervalMillis - delta

        if (diff > 0L) {
            delay(diff)
        }

        return refreshTimer()
    }

    /**
     * True when one more row would pass the count limit or the stored sizes plus additionalBytes
     * would pass the size limit. Example: with a count limit of 1000 and 1000 stored rows, 1001 >
     * 1000, so the event is refused.
     */
    private fun isBufferFull(additionalBytes: Int): Boolean {
        val db = databaseHelper.readableDatabase
        val count = DatabaseUtils.queryNumEntries(db, "event")
        val size = db.rawQuery("SELECT SUM(size) FROM event", null).use {
            if (it.moveToFirst()) it.getLong(0) else 0L
        }

        return count + 1 > config.eventMaximumBufferCount || size + additionalBytes > config.eventMaximumBufferSize
    }

    private suspend fun flushEvents() {
        withContext(Dispatchers.IO) {
            val db = databaseHelper.writableDatabase

            while (true) {
                // Re-reads the 100 oldest rows on each pass; since every handled row is deleted,
                // the next query returns the following batch, and an empty result ends the flush.
                db.rawQuery("SELECT * FROM event ORDER BY created_at LIMIT 100", null).use { cursor ->
                    if (!cursor.moveToFirst()) return@withContext
                    do {
                        val uuid = cursor.getString(cursor.getColumnIndex("uuid"))
                        val type = cursor.getInt(cursor.getColumnIndex("type"))
                        val createdAt = cursor.getLong(cursor.getColumnIndex("created_at"))
                        val body = cursor.getString(cursor.getColumnIndex("body"))
                        val event = Gson().fromJson(body, EventBody::class.java)

                        var sentAt = System.currentTimeMillis()
                        try {
                            // The wait comes before each send, so consecutive sends are spaced at
                            // least one transmit interval apart, and the returned stamp becomes
                            // sentAt.
                            sentAt = awaitTransmitInterval(sentAt)
                            event.sentAt = sentAt
                            eventSender.send(type, event)
                        } catch (e: ApiException) {
                            // A 4xx response means this event was rejected, so it is logged and
                            // falls through to the delete; any other status is rethrown, which
                            // leaves the row for the retry in scheduleFlush.
                            if (e.statusCode in 400..499) {
                                Log.i("IGNORED - ${EventType.ErrorCodeFormatter.format(type)} ($uuid) : ${e.message}")
                            } else {
                                // propagate to upper
                                throw e
                            }
                        }

                        // Reached only after a successful send or an ignored 4xx, so a row is
                        // removed once it will not be sent again.
                        db.delete("event", "uuid=?", arrayOf(uuid))

                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                        Log.i(
                            "FLUSHED - ${EventType.ErrorCodeFormatter.format(type)} [$uuid] TRIGGERED AT [${sdf.format(
                                Date(createdAt)
                            )}] SENT AT [${sdf.format(Date(sentAt))}]"
                        )
                    } while (cursor.moveToNext())
                }
            }
        }
    }

    private fun refreshTimer(): Long {
        settingsStore.lastTransmitTime = System.currentTimeMillis()
        return settingsStore.lastTransmitTime
    }

    /**
     * Only one flush may run at a time. A call made while one is active does nothing, because that
     * loop, or the check at its end, picks up newly inserted rows. Synchronized, since events are
     * enqueued from several threads: two callers must not both start a flush and cancel each other's.
     */
    @Synchronized
    private fun scheduleFlush() {
        // An active job will reach newly inserted rows itself, so no second job is started.
        if (flushJob?.isActive == true) {
            return
        }

        flushJob?.cancel()
        flushJob = scope.launch {
            try {
                flushMutex.withLock {
                    flushEvents()
                }
                // A full pass without failure clears the backoff, so the next failure waits only
                // the base delay.
                RetryBackoff.reset()
                // A row enqueued after the last read found this job still active; flush it now.
                synchronized(this@EventQueue) {
                    flushJob = null
                    if (DatabaseUtils.queryNumEntries(databaseHelper.readableDatabase, "event") > 0) scheduleFlush()
                }
            } catch (e: Throwable) {
                when {
                    // The retry happens inside the failed job, which is still active, so it is
                    // forgotten first for the nested scheduleFlush call to start a new flush.
                    RetryBackoff.isRetryable(e) -> {
                        // SSLPeerUnverifiedException is an IOException, so it is retried like
                        // other network errors but is also logged as a warning.
                        if (e is SSLPeerUnverifiedException) {
                            Log.w(e)
                        }
                        RetryBackoff.recordFailure()
                        // The wait grows by 5 s per consecutive failure, up to 30 s.
                        delay(RetryBackoff.getDelayMillis())

                        // retry after backoff delay (next calls won't start scheduleFlush)
                        refreshTimer()
                        flushJob = null
                        scheduleFlush()
                    }
                    // kotlinx's CancellationException is this same class, so a stop() during a
                    // flush lands here and the rows stay queued.
                    e is CancellationException -> {
                        Log.i("Flushing queue job was cancelled")
                    }
                    else -> {
                        Log.e(e, "Something went wrong while flushing queue")
                    }
                }
            }
        }
    }

    /**
     * Runs on IO because it touches the database; scheduleFlush is called even when the event was
     * dropped, so rows queued earlier still get sent.
     */
    override suspend fun enqueue(type: EventType, event: EventBody) = withContext(Dispatchers.IO) {
        val db = databaseHelper.writableDatabase

        val createdAt = event.createdAt
        val body = Gson().toJson(event)

        // A full buffer refuses the new event and keeps the older rows.
        if (isBufferFull(body.length)) {
            Log.w("Exceeded event buffer size. Last event will be ignored.")
        } else {
            val values = ContentValues().apply {
                put("uuid", event.uuid)
                put("created_at", createdAt)
                put("type", type.code)
                put("body", body)
                put("size", body.length)
            }
            db.insert("event", null, values)

            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            // For UNDEFINED events the parent context name is appended in parentheses; a missing
            // name prints as null.
            Log.i("QUEUED - ${StringBuilder().apply {
                append(type)
                if (type == EventType.UNDEFINED) append('(').append(event.parent?.context?.name).append(')')
            }} [${event.uuid}](${body.length} bytes) TRIGGERED AT [${sdf.format(Date(createdAt))}]")
        }

        scheduleFlush()
    }

    /**
     * Sends rows left in the table from before, without waiting for a new enqueue.
     */
    override fun start() {
        scheduleFlush()
    }

    override fun stop() {
        // Cancels only the running flush; queued rows remain, and a later enqueue or start sends
        // them.
        flushJob?.cancel()
    }

    /**
     * Object state is shared by every EventQueue in the process and is updated from flush
     * coroutines.
     */
    private object RetryBackoff {
        private const val BASE_DELAY_MILLIS = 5_000L
        private const val MAX_DELAY_MILLIS = 30_000L

        private var failureCount: Int = 0

        /**
         * Linear backoff: 1 failure gives 5000 ms, 3 give 15000 ms, and 7 would give 35000 ms but
         * are capped at 30000 ms; with zero failures it returns 0.
         */
        fun getDelayMillis(): Long = min(failureCount * BASE_DELAY_MILLIS, MAX_DELAY_MILLIS)

        /**
         * 4xx ApiExceptions never reach this check because flushEvents handles them, so any
         * ApiException seen here has another status. UnknownHostException and ConnectException are
         * IOException subclasses, so the IOException branch alone would also match them.
         */
        fun isRetryable(throwable: Throwable): Boolean {
            return when (throwable) {
                is ApiException -> true
                is UnknownHostException -> true
                is ConnectException -> true
                is IOException -> true
                else -> false
            }
        }

        fun recordFailure() {
            failureCount += 1
        }

        fun reset() {
            failureCount = 0
        }
    }
}
