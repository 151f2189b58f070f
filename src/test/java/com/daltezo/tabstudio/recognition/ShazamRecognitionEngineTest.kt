package com.daltezo.tabstudio.recognition

import com.daltezo.tabstudio.feedMicrophone
import java.util.Collections
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShazamRecognitionEngineTest {
    private val server = MockWebServer()
    private val events = Collections.synchronizedList(mutableListOf<RecognitionEvent>())
    private var microphoneOpened = false

    @After
    fun shutDown() = server.shutdown()

    private fun recognize() = runBlocking {
        ShazamRecognitionEngine(server.url("/api/shazam-token").toString()).recognize(
            { microphoneOpened = true; RecognitionAudioInput.microphone() },
            events::add,
        )
    }

    @Test
    fun silenceGivesNoAudioReceived() {
        server.enqueue(
            MockResponse().setBody("""{"token": "${"t".repeat(40)}", "expiresAt": ${System.currentTimeMillis() / 1000 + 3600}}"""),
        )
        feedMicrophone(ByteArray(9600))
        recognize()
        assertEquals(listOf("preparing", "listening", "level", "analyzing", "no_match"), events.map { it.type }.distinct())
        assertEquals(0, events.first { it.type == "level" }.level)
        assertEquals(
            "No audio was received. Play music near the microphone and check microphone access.",
            events.last().message,
        )
    }

    @Test
    fun aTokenFailureGivesAnErrorWithoutOpeningTheMicrophone() {
        server.enqueue(MockResponse().setResponseCode(503).setBody("""{"error": "Token service is resting."}"""))
        recognize()
        assertEquals(
            listOf(RecognitionEvent("preparing", "Connecting securely to ShazamKit..."), RecognitionEvent("error", "Token service is resting.")),
            events,
        )
        assertEquals(false, microphoneOpened)
    }
}
