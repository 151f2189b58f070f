/*
 * Returns a cached token while more than five minutes remain before it expires, and otherwise
 * fetches and validates a new one on the IO dispatcher. A mutex serializes callers, so concurrent
 * requests wait for a single fetch instead of starting several.
 */
package com.daltezo.tabstudio.recognition

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Fetches ShazamKit tokens from the token endpoint and caches them until close to expiry. */
class ShazamTokenClient(
    private val endpoint: String,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
) {
    private val mutex = Mutex()
    private var cachedToken: String = ""
    private var cachedExpiresAt: Long = 0

    suspend fun validToken(): String = mutex.withLock {
        val now = System.currentTimeMillis() / 1000
        // Example: expiresAt = now + 301 reuses the cached token, while now + 300 triggers a
        // fetch.
        if (cachedToken.isNotBlank() && cachedExpiresAt - now > REFRESH_WINDOW_SECONDS) {
            return@withLock cachedToken
        }

        val body = withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(endpoint)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .build()
            httpClient.newCall(request).execute().use { response ->
                val text = response.body?.source()?.let { source ->
                    if (source.request(65_537)) {
                        throw IllegalStateException("Token response is too large.")
                    }
                    source.readUtf8()
                }.orEmpty()
                // The body is read before the status check so that a JSON error field can become
                // the exception message.
                if (!response.isSuccessful) {
                    val serverMessage = runCatching { JSONObject(text).optString("error") }
                        .getOrNull()
                        ?.takeIf(String::isNotBlank)
                    throw IllegalStateException(serverMessage ?: "Token server returned ${response.code}.")
                }
                text
            }
        }
        val json = JSONObject(body)
        val token = json.optString("token").trim()
        val expiresAt = json.optLong("expiresAt", 0)
        // Accepts tokens of 32 to 8,192 characters that expire after now and no more than a day
        // ahead; a missing expiresAt reads as 0 and fails.
        require(token.length in 32..8_192 && expiresAt > now && expiresAt <= now + 86_400) {
            "Token server returned an invalid ShazamKit token."
        }
        cachedToken = token
        cachedExpiresAt = expiresAt
        token
    }

    fun clear() {
        cachedToken = ""
        cachedExpiresAt = 0
    }

    private companion object {
        const val REFRESH_WINDOW_SECONDS = 300L
    }
}
