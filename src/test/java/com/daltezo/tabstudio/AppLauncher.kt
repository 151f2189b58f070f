package com.daltezo.tabstudio

import android.webkit.JavascriptInterface
import com.daltezo.tabstudio.stubs.TokenServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host here: `mvn -B -ntp test -Dtest=AppLauncher`. It starts the token
 * server stand-in, points `tabstudio.tokenUrl` at it, launches MainActivity and prints what the page was served and
 * the bridge it was given. Surefire's default run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val tokenServer = TokenServer.start()
        System.setProperty("tabstudio.tokenUrl", tokenServer.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.webView)
        val url = webView.lastLoadedUrl
        val page = webView.webViewClient.shouldInterceptRequest(activity.webView, request(url))!!
        val bridge = webView.getJavascriptInterface("TabStudio").javaClass.methods
            .filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
            .map { it.name }
            .sorted()
        println("TabStudio started; token server stand-in at ${tokenServer.url}")
        println("Loaded: $url")
        // A status of 0 is WebView's default, 200.
        println("Served: ${page.statusCode.takeIf { it != 0 } ?: 200} ${page.mimeType}")
        println("Content-Security-Policy: ${page.responseHeaders["Content-Security-Policy"]}")
        println("Document: ${page.data.bufferedReader().readLine()}")
        println("Bridge TabStudio: $bridge")
    }
}
