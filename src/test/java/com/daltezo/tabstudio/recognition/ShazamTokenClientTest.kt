package com.daltezo.tabstudio.recognition

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ShazamTokenClientTest {
    private val server = MockWebServer()
    private val client = ShazamTokenClient(server.url("/api/shazam-token").toString())

    private fun token(token: String, expiresInSeconds: Long) = MockResponse().setBody(
        """{"token": "$token", "expiresAt": ${System.currentTimeMillis() / 1000 + expiresInSeconds}}""",
    )

    @After
    fun shutDown() = server.shutdown()

    @Test
    fun reusesTheCachedTokenOnlyWhileOver300SecondsRemain() = runBlocking {
        server.enqueue(token("a".repeat(32), 250))
        server.enqueue(token("b".repeat(32), 3600))
        assertEquals("a".repeat(32), client.validToken())
        assertEquals("b".repeat(32), client.validToken())
        assertEquals("b".repeat(32), client.validToken())
        assertEquals(2, server.requestCount)
    }

    @Test
    fun refusesFailedStatusesAndInvalidTokens() {
        server.enqueue(MockResponse().setResponseCode(503).setBody("""{"error": "Token service is resting."}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(token("short", 3600))
        server.enqueue(token("c".repeat(32), -10))
        assertEquals("Token service is resting.", failure().message)
        assertEquals("Token server returned 500.", failure().message)
        repeat(2) { assertEquals("Token server returned an invalid ShazamKit token.", failure().message) }
    }

    private fun failure() = assertThrows(Exception::class.java) { runBlocking { client.validToken() } }
}
