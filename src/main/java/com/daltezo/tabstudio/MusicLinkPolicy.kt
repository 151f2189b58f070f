/*
 * Decides which links the launcher may open. A link must use https, have no user info and use the
 * default port or port 443. Its host must be a listed music site or a subdomain of one, or Google,
 * which is accepted only for the /search path.
 */
package com.daltezo.tabstudio

import java.net.URI
import java.util.Locale

internal object MusicLinkPolicy {
    private val hosts = setOf(
        "songsterr.com",
        "ultimate-guitar.com",
        "musescore.com",
        "soundslice.com",
        "youtube.com",
        "youtu.be",
        "open.spotify.com",
        "music.apple.com"
    )

    fun accepts(url: String): Boolean {
        if (url.length > 4096) return false
        // URLs that do not parse are rejected.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", true) ||
            uri.rawUserInfo != null ||
            uri.port != -1 && uri.port != 443
        ) return false
        // Lowercasing makes host matching case-insensitive, and a missing host is rejected.
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        if (host == "google.com" || host == "www.google.com") {
            return uri.path == "/search"
        }
        // A dot is required before the suffix, so "m.youtube.com" matches and "notyoutube.com"
        // does not.
        return hosts.any { host == it || host.endsWith(".$it") }
    }
}
