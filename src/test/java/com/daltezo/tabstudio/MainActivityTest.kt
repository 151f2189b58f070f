package com.daltezo.tabstudio

import android.content.Intent
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.webView
    private val client = shadowOf(webView).webViewClient
    private val assets = "https://${WebContentPolicy.HOST}/assets/www/"

    @Test
    fun servesThePageWithItsCspAndRefusesOtherPaths() {
        assertEquals(WebContentPolicy.APP_URL, shadowOf(webView).lastLoadedUrl)
        val page = client.shouldInterceptRequest(webView, request(WebContentPolicy.APP_URL))!!
        assertEquals(WebContentPolicy.CSP, page.responseHeaders["Content-Security-Policy"])
        assertTrue(page.data.bufferedReader().readText().contains("<script src=\"app.js\"></script>"))
        val script = client.shouldInterceptRequest(webView, request(assets + "app.js"))!!
        assertNull(script.responseHeaders?.get("Content-Security-Policy"))
        assertTrue(script.data.bufferedReader().readText().contains("window.TabStudio"))

        val refused = client.shouldInterceptRequest(webView, request(assets + "a/../app.js"))!!
        assertEquals(404, refused.statusCode)
        assertEquals(-1, refused.data.read())
        assertNull(client.shouldInterceptRequest(webView, request("https://musicbrainz.org/ws/2/")))
    }

    @Test
    fun opensAcceptedMusicLinksAndRefusesTheRest() {
        assertFalse(client.shouldOverrideUrlLoading(webView, request(WebContentPolicy.APP_URL)))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.youtube.com/watch?v=x")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.youtube.com/watch?v=x", opened.dataString)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://www.youtube.com/watch?v=x")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun streamsGuitarProAudioThroughTheBridge() {
        val bridge = shadowOf(webView).getJavascriptInterface("TabStudio") as MainActivity.Bridge
        assertFalse(bridge.startAudio("song", 22050))
        assertTrue(bridge.startAudio("song", 48000))
        val frames = ByteBuffer.allocate(32768).order(ByteOrder.LITTLE_ENDIAN)
        repeat(8192) { frames.putFloat(0.3f * sin(it * 0.0576f)) }
        val chunk = Base64.encodeToString(frames.array(), Base64.NO_WRAP)
        repeat(4) { assertTrue(bridge.writeAudio("song", chunk)) }
        assertFalse(bridge.writeAudio("song", "not base64!"))
        assertFalse(bridge.writeAudio("song", Base64.encodeToString(ByteArray(12), Base64.NO_WRAP)))

        waitUntil { JSONObject(bridge.audioPosition("song")).getLong("writtenFrames") == 4 * 4096L }
        val position = JSONObject(bridge.audioPosition("song"))
        assertTrue(position.getBoolean("active"))
        assertEquals("", position.getString("error"))
        controller.pause().stop().destroy()
        assertFalse(JSONObject(bridge.audioPosition("song")).getBoolean("active"))
    }
}
