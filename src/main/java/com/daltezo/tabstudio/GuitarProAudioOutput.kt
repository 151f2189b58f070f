/*
 * Plays interleaved stereo 32-bit float PCM, which callers send as Base64 chunks, through an
 * AudioTrack on its own daemon thread. start creates a Session and its streaming thread. write
 * decodes each chunk and queues it in the session's bounded queue. stream drains that queue,
 * cleans the samples and writes them to the track. position reports progress as JSON, and stop
 * tears the session down. Callers and the streaming thread share state through the volatile
 * session field and the Session's atomic and volatile fields, and a mismatched session id makes
 * write and position ignore the call.
 */
package com.daltezo.tabstudio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Process
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

class GuitarProAudioOutput(context: Context) {
    @Volatile private var session: Session? = null
    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()

    @Synchronized fun start(id: String, rate: Int): Boolean {
        // Only ids of 1 to 80 characters and rates of 44100 or 48000 Hz are accepted.
        if (id.length !in 1..80 || rate !in listOf(44100, 48000)) return false
        // Any previous session is stopped before the new one is published, so only one session is
        // current at a time. The old thread is interrupted, not joined, so it may still be running
        // its cleanup.
        stop()
        val current = Session(id, rate)
        session = current
        // The thread is daemon, so it never keeps the process alive.
        current.thread = Thread({ stream(current) }, "TabStudio-GP-Audio").also { it.isDaemon = true; it.start() }
        return true
    }

    fun write(id: String, base64: String): Boolean {
        val current = session ?: return false
        if (current.id != id || !current.active.get() || base64.length !in 8..65536) return false
        val bytes = runCatching { Base64.decode(base64, Base64.NO_WRAP) }.getOrNull() ?: return false
        // The byte count must be a multiple of 8 because one stereo frame is two 4-byte floats.
        // For example, 32768 bytes is 8192 floats, or 4096 frames.
        if (bytes.isEmpty() || bytes.size % 8 != 0 || bytes.size > 32768) return false
        // offer never blocks: once 64 chunks are waiting, it returns false.
        return current.chunks.offer(bytes)
    }

    @Throws(JSONException::class)
    fun position(id: String): String {
        val current = session
        // A missing or different session reports inactive with zero frames.
        if (current == null || current.id != id) return JSONObject().put("active", false).put("frames", 0).toString()
        val track = current.track
        return runCatching {
            JSONObject()
                .put("active", current.active.get())
                .put("frames", (track?.playbackHeadPosition?.toLong() ?: 0L) and 0xFFFFFFFFL)
                .put("writtenFrames", current.writtenFrames)
                .put("bufferFrames", track?.bufferSizeInFrames ?: 0)
                .put("underruns", track?.underrunCount ?: 0)
                .put("error", current.error)
                .toString()
        }.getOrElse {
            // This runs if reading the track throws, for example while stream's finally is
            // releasing it.
            JSONObject()
                .put("active", false)
                .put("frames", 0)
                .put("error", if (current.active.get()) "Audio output unavailable" else current.error)
                .toString()
        }
    }

    /**
     * A null id stops any session. A given id stops only the matching one, so a late focus
     * callback from an old session cannot stop a newer one.
     */
    @Synchronized fun stop(id: String? = null) {
        val current = session ?: return
        if (id != null && current.id != id) return
        session = null
        current.active.set(false)
        current.chunks.clear()
        runCatching { current.track?.pause() }
        // Interrupting wakes a waiting poll or blocking write. The exception that follows leaves
        // error empty, because active is already false.
        current.thread?.interrupt()
    }

    private fun stream(current: Session) {
        var track: AudioTrack? = null
        var focus: AudioFocusRequest? = null
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            if (!current.active.get()) return
            focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener { change -> if (change < 0) stop(current.id) }
                .build()
            check(audioManager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { "Audio focus unavailable" }
            // This rechecks the flag in case stop ran during setup.
            if (!current.active.get()) return
            val minimum = AudioTrack.getMinBufferSize(
                current.rate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_FLOAT,
            )
            check(minimum > 0) { "Unsupported audio format" }
            track = AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(current.rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_NONE)
                .setBufferSizeInBytes(maxOf(minimum * 4, current.rate * 8))
                .build()
            check(track.state == AudioTrack.STATE_INITIALIZED) { "Audio output not initialized" }
            // The track is published only after it initialized, so position never reads a broken
            // track.
            current.track = track
            var started = false
            while (current.active.get()) {
                // The 200 ms timeout lets the loop recheck the active flag even when no audio
                // arrives.
                val bytes = current.chunks.poll(200, TimeUnit.MILLISECONDS)
                if (bytes == null) {
                    // A session shorter than about 200 ms starts once no more audio arrives.
                    if (!started && current.writtenFrames > 0 && current.active.get()) { track.play(); started = true }
                    continue
                }
                val samples = FloatArray(bytes.size / 4)
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(samples)
                // NaN and infinite samples become silence, and finite samples are clamped to
                // -1..1.
                for (index in samples.indices) samples[index] = if (samples[index].isFinite()) samples[index].coerceIn(-1f, 1f) else 0f
                var offset = 0
                while (offset < samples.size && current.active.get()) {
                    val written = track.write(samples, offset, samples.size - offset, AudioTrack.WRITE_BLOCKING)
                    if (written <= 0) throw IllegalStateException("Audio write failed: $written")
                    offset += written
                    // write counts floats, two per frame, so 4096 floats add 2048 frames. The
                    // threshold below is rate / 5 frames, which is 9600 at 48000 Hz.
                    current.writtenFrames += written / 2
                    // Start playback once about 200 ms of audio has been buffered
                    if (!started && current.writtenFrames >= current.rate / 5) {
                        // This rechecks the flag so a stopped session is never started.
                        if (!current.active.get()) break
                        track.play(); started = true
                    }
                }
            }
        } catch (error: Exception) {
            // An error is recorded only while the session is active, so a stop does not leave an
            // error message.
            if (current.active.get()) current.error = error.message ?: "Audio output failed"
        } finally {
            // The track is unpublished before it is released, and queued chunks are dropped once
            // streaming ends.
            current.active.set(false)
            current.track = null
            runCatching { track?.pause() }
            runCatching { track?.flush() }
            runCatching { track?.release() }
            focus?.let { audioManager.abandonAudioFocusRequest(it) }
            current.chunks.clear()
        }
    }

    /**
     * Holds per-session state shared by caller threads and the streaming thread.
     */
    private class Session(val id: String, val rate: Int) {
        val active = AtomicBoolean(true)
        /**
         * 64 chunks of up to 32768 bytes each can hold 262144 frames, about 5.5 seconds at 48000
         * Hz.
         */
        val chunks = ArrayBlockingQueue<ByteArray>(64)
        var thread: Thread? = null
        @Volatile var track: AudioTrack? = null
        /**
         * Only the streaming thread updates this count; volatile makes it visible to position.
         */
        @Volatile var writtenFrames = 0L
        @Volatile var error = ""
    }
}
