/*
 * Stand-in for TabStudio's auth service, which can't be had here: a small server on 127.0.0.1 that answers the
 * token path with a fresh random ShazamKit developer token that expires in an hour.
 */
package com.daltezo.tabstudio.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64

class TokenServer private constructor(private val server: HttpServer) : AutoCloseable {
    val url: String
        get() = "http://127.0.0.1:${server.address.port}$TOKEN_PATH"

    override fun close() = server.stop(0)

    companion object {
        const val TOKEN_PATH = "/api/shazam-token"
        private val random = SecureRandom()

        fun start(): TokenServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext(TOKEN_PATH) { exchange ->
                val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(36).also(random::nextBytes))
                val expiresAt = System.currentTimeMillis() / 1000 + 3600
                val body = """{"token": "$token", "expiresAt": $expiresAt}""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
            return TokenServer(server)
        }
    }
}
