/*
 * Holds constants for a WebView that serves bundled pages from a fixed https host, and checks
 * whether a URL stays inside /assets/www/ on that host. isAsset rejects backslashes, user info,
 * other ports, percent signs and any path that normalization would change. isDocument narrows the
 * check to the index page.
 */
package com.daltezo.tabstudio

import java.net.URI

/** WebView policy for the bundled app assets. */
internal object WebContentPolicy {
    const val HOST = "appassets.androidplatform.net"
    const val APP_URL = "https://$HOST/assets/www/index.html"

    /** Content-Security-Policy applied to the bundled pages. */
    const val CSP = "default-src 'none'; " +
        "script-src 'self' blob:; " +
        "style-src 'self' 'unsafe-inline'; " +
        "img-src 'self' data: https:; " +
        "font-src 'self'; " +
        "connect-src 'self' https://musicbrainz.org; " +
        "media-src 'self' blob:; " +
        "worker-src 'self' blob:; " +
        "child-src 'self' blob:; " +
        "frame-src 'none'; object-src 'none'; base-uri 'none'; " +
        "form-action 'none'; frame-ancestors 'none'"

    fun isAsset(url: String): Boolean {
        // Backslashes are rejected before parsing.
        if (url.length > 8192 || url.contains('\\')) return false
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        // For example, ".../assets/www/../secret" normalizes to "/assets/secret", which differs
        // from the raw path, so it is rejected. Rejecting '%' stops encoded segments such as %2e
        // from getting past that comparison. A null scheme or host compares unequal.
        return uri.scheme.equals("https", true) &&
            uri.host.equals(HOST, true) &&
            uri.rawUserInfo == null &&
            uri.port in setOf(-1, 443) &&
            uri.rawPath.startsWith("/assets/www/") &&
            uri.rawPath == uri.normalize().rawPath &&
            '%' !in uri.rawPath
    }

    /**
     * rawPath excludes the query and fragment, so "index.html?x=1" still counts as the document.
     */
    fun isDocument(url: String): Boolean =
        isAsset(url) && runCatching { URI(url).rawPath == "/assets/www/index.html" }
            .getOrDefault(false)
}
