/*
 * Stand-in for the ShazamKit SDK's streaming signature generator. It keeps the latest PCM that the session streams
 * (up to the catalog's maximum signature duration) and computes a signature from it: the dominant frequency of
 * each WINDOW_MS window, found by counting zero crossings, or 0 for a quiet window.
 */
package com.sytavio.shazamkit.internal.session.streaming

import com.sytavio.shazamkit.Signature
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

internal class StreamingSignatureGenerator(private val sampleRate: Int, private val maximumDurationMs: Long) {
    private val maximumSamples = (sampleRate * maximumDurationMs / 1000).toInt()
    private val lock = Any()
    private var pcm = ShortArray(0)
    private val bufferedSamples = MutableStateFlow(0)

    fun append(data: ByteArray, length: Int) {
        val incoming = ShortArray(length / 2)
        ByteBuffer.wrap(data, 0, incoming.size * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(incoming)
        synchronized(lock) {
            val combined = pcm + incoming
            pcm = combined.copyOfRange(maxOf(0, combined.size - maximumSamples), combined.size)
            bufferedSamples.value = pcm.size
        }
    }

    fun reset() = synchronized(lock) {
        pcm = ShortArray(0)
        bufferedSamples.value = 0
    }

    /** Waits until the kept audio lasts [durationMs] (at most the maximum), then signs the latest [durationMs]. */
    suspend fun generateSignatureWithAtLeastDurationMs(durationMs: Long): Signature {
        val needed = (sampleRate * durationMs.coerceIn(0, maximumDurationMs) / 1000).toInt()
        bufferedSamples.first { it >= needed }
        val audio = synchronized(lock) { pcm.copyOfRange(pcm.size - needed, pcm.size) }
        val window = sampleRate * WINDOW_MS / 1000
        val frequencies = IntArray(audio.size / window) { index ->
            val from = index * window
            var energy = 0.0
            var crossings = 0
            for (i in from until from + window) {
                energy += audio[i].toDouble() * audio[i]
                if (i > from && (audio[i - 1] < 0) != (audio[i] < 0)) crossings++
            }
            if (sqrt(energy / window) < SILENCE_RMS) 0 else crossings * 1000 / (2 * WINDOW_MS)
        }
        return Signature(audio.size * 1000L / sampleRate, frequencies)
    }

    companion object {
        const val WINDOW_MS = 100
        private const val SILENCE_RMS = 100.0
    }
}
