/*
 * Sends every SDK request as a blocking HttpURLConnection POST on the IO dispatcher. The body is
 * serialized with Gson, the token goes in the X-App-Token header, and the answer's text comes back
 * as a NetworkResponse. A status outside 200 to 299 becomes an ApiException carrying the error
 * text.
 */
package co.ab180.airbridge.internal.network

import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A non-2xx answer of the server. */
class ApiException(val statusCode: Int, message: String?) : Exception(message)

class NetworkResponse(val statusCode: Int, val body: String?)

/**
 * Posts JSON to the server. Its base address is the system property airbridge.api.url.
 */
class NetworkClient {
    /**
     * Read on every post, so setting the property later redirects later requests; when the
     * property is unset, DEFAULT_BASE_URL is used.
     */
    private val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL

    suspend fun post(path: String, token: String, body: Any): NetworkResponse = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty(TOKEN_HEADER, token)
            // toByteArray encodes in UTF-8, matching the charset in Content-Type.
            connection.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }

            val statusCode = connection.responseCode
            // A non-2xx answer has its body on errorStream, which may be null; reading inputStream
            // for such a status would throw.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }
            if (statusCode !in 200..299) {
                throw ApiException(statusCode, text)
            }
            NetworkResponse(statusCode, text)
        } finally {
            // Runs on success, on an ApiException and on a timeout alike.
            connection.disconnect()
        }
    }

    companion object {
        const val BASE_URL_PROPERTY = "airbridge.api.url"
        const val DEFAULT_BASE_URL = "http://localhost:8787"
        const val TOKEN_HEADER = "X-App-Token"
        /**
         * Applies separately to connecting and to reading.
         */
        private const val TIMEOUT_MILLIS = 10_000
    }
}
