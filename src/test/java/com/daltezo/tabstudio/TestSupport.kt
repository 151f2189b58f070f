package com.daltezo.tabstudio

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.sytavio.shazamkit.internal.catalog.CatalogSong
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

internal fun request(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

internal val Activity.webView: WebView
    get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** Runs the main looper until [condition] holds, for at most 20 s. */
internal fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** 16-bit mono PCM at 48000 Hz that plays the song's melody from its start. */
internal fun songPcm(song: CatalogSong, seconds: Int): ByteArray {
    val samplesPerNote = 48000 * CatalogSong.NOTE_MS / 1000
    val pcm = ByteBuffer.allocate(48000 * seconds * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (index in 0 until 48000 * seconds) {
        val hz = song.notesHz[index / samplesPerNote % song.notesHz.size]
        pcm.putShort((12000 * sin(2 * PI * hz * index / 48000)).toInt().toShort())
    }
    return pcm.array()
}

/** The microphone plays [pcm] over and over. */
internal fun feedMicrophone(pcm: ByteArray) = feedMicrophone(
    object : ShadowAudioRecord.AudioRecordSource {
        var position = 0

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            for (index in 0 until sizeInBytes) audioData[offsetInBytes + index] = pcm[position++ % pcm.size]
            return sizeInBytes
        }
    },
)

/** Every microphone reads from [source], which is asked again for each read. */
internal fun feedMicrophone(source: ShadowAudioRecord.AudioRecordSource) = ShadowAudioRecord.setSourceProvider { source }
