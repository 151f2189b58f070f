package com.daltezo.tabstudio

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyTest {
    @Test
    fun webContentPolicyServesOnlyPlainAssetPathsAndOneDocument() {
        val host = WebContentPolicy.HOST
        assertTrue(WebContentPolicy.isAsset("https://$host/assets/www/app.js"))
        assertTrue(WebContentPolicy.isAsset("https://${host.uppercase()}:443/assets/www/app.js"))
        listOf(
            "http://$host/assets/www/app.js",
            "https://other.example/assets/www/app.js",
            "https://user@$host/assets/www/app.js",
            "https://$host:8443/assets/www/app.js",
            "https://$host/assets/app.js",
            "https://$host/assets/www/../app.js",
            "https://$host/assets/www/a%2Fb.js",
            "https://$host/assets/www\\app.js",
        ).forEach { assertFalse(it, WebContentPolicy.isAsset(it)) }
        assertTrue(WebContentPolicy.isDocument(WebContentPolicy.APP_URL))
        assertFalse(WebContentPolicy.isDocument("https://$host/assets/www/app.js"))
    }

    @Test
    fun musicLinkPolicyAcceptsHttpsLinksToItsHostsAndTheirSubdomains() {
        listOf(
            "https://m.youtube.com/watch?v=x",
            "https://youtu.be/x",
            "https://open.spotify.com/track/1",
            "https://www.songsterr.com:443/a/wsa/tab",
            "https://www.google.com/search?q=tab",
        ).forEach { assertTrue(it, MusicLinkPolicy.accepts(it)) }
        listOf(
            "http://youtube.com/watch?v=x",
            "https://notyoutube.com/",
            "https://spotify.com/track/1",
            "https://user@youtube.com/",
            "https://youtube.com:8443/",
            "https://www.google.com/maps",
            "not a link",
        ).forEach { assertFalse(it, MusicLinkPolicy.accepts(it)) }
    }
}
