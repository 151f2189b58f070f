package com.daltezo.tabstudio.recognition

import android.Manifest
import android.content.pm.PackageManager
import com.daltezo.tabstudio.MainActivity
import com.daltezo.tabstudio.R
import com.daltezo.tabstudio.feedMicrophone
import com.daltezo.tabstudio.songPcm
import com.daltezo.tabstudio.stubs.TokenServer
import com.daltezo.tabstudio.waitUntil
import com.daltezo.tabstudio.webView
import com.sytavio.shazamkit.internal.catalog.catalogSongs
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RecognitionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tokenServer = TokenServer.start().also { System.setProperty("tabstudio.tokenUrl", it.url) }
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val bridge = shadowOf(controller.get().webView).getJavascriptInterface("TabStudio") as MainActivity.Bridge

    @After
    fun shutDown() = tokenServer.close()

    /** The last event that the app handed to the page. */
    private fun pageEvent(): JSONObject? = shadowOf(controller.get().webView).lastEvaluatedJavascript
        ?.removePrefix("onRecognitionEvent(")?.removeSuffix(")")
        ?.let { JSONObject(JSONTokener(it).nextValue() as String) }

    private fun startedService() =
        Robolectric.buildService(RecognitionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    @Test
    fun recognizesASongFromTheMicrophoneAndShowsItOnThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedMicrophone(songPcm(catalogSongs[1], 6))
        bridge.startRecognition()
        val service = startedService()
        waitUntil { pageEvent()?.getString("type") in setOf("match", "no_match", "error") }

        val event = pageEvent()!!
        assertEquals("match", event.getString("type"))
        val song = event.getJSONObject("result")
        assertEquals("Greensleeves", song.getString("title"))
        assertEquals("Traditional", song.getString("artist"))
        assertTrue(song.getJSONObject("links").getString("youtube").startsWith("https://www.youtube.com/"))
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.device_recognition_notification), shadowOf(notification).contentText)
        waitUntil { shadowOf(service.get()).isStoppedBySelf }
    }

    @Test
    fun asksForTheMicrophoneBeforeStarting() {
        bridge.startRecognition()
        assertNull(shadowOf(app).nextStartedService)
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())

        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("error", pageEvent()?.getString("type"))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(RecognitionService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun stopDuringARunGivesStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A microphone that gives nothing keeps the run listening.
        feedMicrophone(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = 0
        })
        bridge.startRecognition()
        val service = startedService()
        waitUntil { pageEvent()?.getString("type") == "listening" }

        bridge.stopRecognition()
        assertEquals(RecognitionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        waitUntil { pageEvent()?.getString("type") == "stopped" }
    }

    @Test
    fun aTerminalEventWhileAwayReachesThePageOnResume() {
        controller.pause()
        RecognitionEventBus.emit(RecognitionEvent("level", level = 40))
        RecognitionEventBus.emit(RecognitionEvent("no_match", "Nothing matched."))
        RecognitionEventBus.emit(RecognitionEvent("level", level = 50))
        assertNull(pageEvent())
        controller.resume()
        waitUntil { pageEvent() != null }
        assertEquals("Nothing matched.", pageEvent()!!.getString("message"))
    }
}
