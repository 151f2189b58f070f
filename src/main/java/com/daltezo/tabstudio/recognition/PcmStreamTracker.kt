package com.daltezo.tabstudio.recognition

import kotlin.math.log10
import kotlin.math.sqrt

/** Follows the 16-bit mono PCM read from the microphone: its audio time, loudness and whether it ever had signal. */
class PcmStreamTracker(private val sampleRate: Int) {
    class CapturedAudio(val audio: ByteArray, val timestampMs: Long)

    private var samples = 0L

    val durationMs: Long
        get() = samples * 1000 / sampleRate

    /** 0..100: the last chunk's RMS loudness from -60 dBFS up to full scale. */
    var level = 0
        private set

    var hasSignal = false
        private set

    /** The chunk's whole little-endian samples and the audio time they start at, or null when there are none. */
    fun accept(buffer: ByteArray, bytesRead: Int): CapturedAudio? {
        val count = bytesRead / 2
        if (count <= 0) return null
        var energy = 0.0
        for (index in 0 until count) {
            val sample = (buffer[2 * index].toInt() and 0xFF) or (buffer[2 * index + 1].toInt() shl 8)
            energy += sample.toDouble() * sample
        }
        val rms = sqrt(energy / count)
        level = if (rms <= 0.0) 0 else ((20 * log10(rms / 32768) + 60) * 100 / 60).toInt().coerceIn(0, 100)
        if (level > 0) hasSignal = true
        val timestampMs = durationMs
        samples += count
        return CapturedAudio(buffer.copyOf(count * 2), timestampMs)
    }
}
