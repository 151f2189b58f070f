/*
 * Runs one song-recognition attempt. It fetches a developer token, builds a ShazamKit catalog and
 * streaming session, records microphone audio into the session, and reports progress and the
 * outcome through the emit callback. A collector coroutine reads match results while the capture
 * loop reads audio. The two share a CompletableDeferred for decisive outcomes and an
 * AtomicReference for fallback ones. The active input is published in currentInput so stop(),
 * called from another thread, can stop its recording, and the input is released in finally
 * whatever the outcome.
 */
package com.daltezo.tabstudio.recognition

import android.media.AudioRecord
import android.os.SystemClock
import com.sytavio.shazamkit.AudioSampleRateInHz
import com.sytavio.shazamkit.DeveloperToken
import com.sytavio.shazamkit.DeveloperTokenProvider
import com.sytavio.shazamkit.MatchError
import com.sytavio.shazamkit.MatchResult
import com.sytavio.shazamkit.ShazamKit
import com.sytavio.shazamkit.ShazamKitResult
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class ShazamRecognitionEngine(tokenEndpoint: String) {

    private val tokenClient = ShazamTokenClient(tokenEndpoint)

    /**
     * Written by recognize on an IO thread and read by stop() on the caller's thread; Volatile
     * makes the write visible there.
     */
    @Volatile
    private var currentInput: RecognitionAudioInput? = null

    /**
     * Events go out as preparing, listening, repeated level updates, analyzing (only when no
     * decisive result has arrived), then a final outcome. Cancellation emits stopped and is
     * rethrown, while any other Exception becomes an error event instead of propagating.
     */
    suspend fun recognize(
        inputFactory: () -> RecognitionAudioInput,
        emit: (RecognitionEvent) -> Unit,
    ) = withContext(Dispatchers.IO) {
        var input: RecognitionAudioInput? = null
        try {
            emit(RecognitionEvent("preparing", "Connecting securely to ShazamKit..."))
            val token = tokenClient.validToken()
            val catalog = ShazamKit.createShazamCatalog(DeveloperTokenProvider { DeveloperToken(token) })
            // The six-second target is clamped to the catalog's allowed range: with a range of
            // 3000 to 12000 ms it stays 6000, and with a maximum of 5000 it becomes 5000. If the
            // catalog minimum exceeds its maximum, coerceIn throws, and the generic catch reports
            // that as an error event.
            val captureDurationMs = MAX_CAPTURE_DURATION_MS.coerceIn(
                catalog.minimumQuerySignatureDurationInMs,
                catalog.maximumQuerySignatureDurationInMs,
            )

            val preparedInput = inputFactory()
            // Assigned before the session is created so finally can still release the input if
            // session creation fails.
            input = preparedInput
            currentInput = preparedInput
            val sessionResult = ShazamKit.createStreamingSession(
                catalog,
                AudioSampleRateInHz.SAMPLE_RATE_48000,
                preparedInput.readBufferSize,
            )
            // A failed session becomes an IllegalStateException carrying the reason text, so the
            // outer catch can clear the token when that text mentions UNAUTHORIZED.
            val session = when (sessionResult) {
                is ShazamKitResult.Success -> sessionResult.data
                is ShazamKitResult.Failure -> error(sessionResult.reason.toString())
            }

            coroutineScope {
                // complete only takes effect on the first call, so the earliest match or hard
                // error wins and later ones are ignored.
                val result = CompletableDeferred<RecognitionEvent>()
                // Holds the latest soft outcome (no match or signature problem); each new one
                // overwrites the previous one, and it is read only when no decisive result arrives
                // in time.
                val pendingResult = AtomicReference<RecognitionEvent?>(null)
                val resultsJob = launch {
                    session.recognitionResults().collect { match ->
                        when (match) {
                            is MatchResult.Match -> {
                                // Only the first matched item is used; a Match with an empty list
                                // leaves both result holders unchanged.
                                val item = match.matchedMediaItems.firstOrNull()
                                if (item != null) {
                                    // The video link is kept only when it contains a YouTube host
                                    // string; otherwise youtubeUrl is empty.
                                    val song = RecognizedSong(
                                        title = item.title.orEmpty().ifBlank { "Unknown song" },
                                        artist = item.artist.orEmpty().ifBlank { "Unknown artist" },
                                        album = item.subtitle.orEmpty(),
                                        artworkUrl = item.artworkURL?.toString().orEmpty(),
                                        appleMusicUrl = item.appleMusicURL?.toString().orEmpty(),
                                        youtubeUrl = item.videoURL
                                            ?.toString()
                                            ?.takeIf { "youtube.com" in it || "youtu.be" in it }
                                            .orEmpty(),
                                        shazamUrl = item.webURL?.toString().orEmpty(),
                                    )
                                    result.complete(
                                        RecognitionEvent(type = "match", result = song),
                                    )
                                }
                            }

                            is MatchResult.NoMatch -> pendingResult.set(
                                RecognitionEvent(
                                    "no_match",
                                    "No confident match found. Try a clearer part of the song.",
                                ),
                            )

                            is MatchResult.Error -> {
                                val error = match.exception.matchError
                                val message = when (error) {
                                    MatchError.INVALID_SIGNATURE_DURATION,
                                    MatchError.INVALID_SIGNATURE,
                                    ->
                                        "The audio sample could not be matched. Try a clearer part of the song."

                                    else -> "ShazamKit error: $error"
                                }
                                val event = RecognitionEvent("error", message)
                                // Signature problems only become the fallback outcome; other errors end recognition.
                                if (error == MatchError.INVALID_SIGNATURE_DURATION ||
                                    error == MatchError.INVALID_SIGNATURE
                                ) {
                                    pendingResult.set(event)
                                } else {
                                    // Clearing the cached token makes the next attempt obtain a
                                    // fresh one instead of reusing a rejected one.
                                    if (error == MatchError.UNAUTHORIZED) tokenClient.clear()
                                    result.complete(event)
                                }
                            }
                        }
                    }
                }

                preparedInput.audioRecord.startRecording()
                // The state check turns a start that did not take effect into an error instead of
                // a silent loop over no audio.
                if (preparedInput.audioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    error("Audio recording did not start.")
                }
                emit(RecognitionEvent("listening", "Listening for a song..."))

                val buffer = ByteArray(preparedInput.readBufferSize)
                // Uses the same 48000 Hz rate as the session; when accept returns null, nothing is
                // sent to the session for that read.
                val tracker = PcmStreamTracker(48000)
                val startedAt = SystemClock.elapsedRealtime()
                // Hard stop for the capture loop in case audio arrives slower than real time.
                val deadline =
                    startedAt + captureDurationMs + CAPTURE_GRACE_MS
                var lastLevelEmit = 0L
                // The loop ends on a decisive result, on enough tracked audio, on the wall-clock
                // deadline or on cancellation. With a 6000 ms capture, the deadline falls 12000 ms
                // after startedAt.
                while (!result.isCompleted && tracker.durationMs < captureDurationMs) {
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        break
                    }
                    ensureActive()
                    val bytesRead = preparedInput.audioRecord.read(
                        buffer,
                        0,
                        buffer.size,
                        AudioRecord.READ_BLOCKING,
                    )
                    // AudioRecord reports failures as negative codes; a zero-byte read just
                    // retries, bounded by the deadline check.
                    if (bytesRead < 0) {
                        error("Android audio read failed with code $bytesRead.")
                    }
                    if (bytesRead == 0) continue

                    val capturedAudio = tracker.accept(buffer, bytesRead)
                    val now = SystemClock.elapsedRealtime()
                    // Throttles level events to at most one per 32 ms of wall-clock time.
                    if (now - lastLevelEmit >= LEVEL_INTERVAL_MS) {
                        emit(RecognitionEvent("level", level = tracker.level))
                        lastLevelEmit = now
                    }
                    if (capturedAudio != null) {
                        session.matchStream(
                            capturedAudio.audio,
                            capturedAudio.audio.size,
                            capturedAudio.timestampMs,
                        )
                    }
                }
                if (!result.isCompleted) {
                    emit(RecognitionEvent("analyzing", "Checking the Shazam catalog..."))
                    // Stopped only here when no result has arrived yet; otherwise stopAndRelease
                    // in finally ends the recording.
                    runCatching { preparedInput.audioRecord.stop() }
                }

                // Checks run in order: an existing result, then no signal at all, then too little
                // audio for the catalog minimum. Otherwise it waits up to 3000 ms for a late
                // result, falling back to the stored soft outcome and then to a generic no_match.
                val finalEvent = when {
                    result.isCompleted -> result.await()
                    !tracker.hasSignal -> RecognitionEvent(
                        "no_match",
                        "No audio was received. Play music near the microphone and check microphone access.",
                    )

                    tracker.durationMs < catalog.minimumQuerySignatureDurationInMs ->
                        RecognitionEvent(
                            "no_match",
                            "Not enough audio was received. Try again while the song is playing clearly.",
                        )

                    else -> withTimeoutOrNull(RESULT_WAIT_MS) { result.await() }
                        ?: pendingResult.get()
                        ?: RecognitionEvent(
                            "no_match",
                            "No confident match found. Try a clearer part of the song.",
                        )
                }
                emit(finalEvent)
                // coroutineScope only returns once its children finish, so the result collector
                // must be cancelled here.
                resultsJob.cancelAndJoin()
            }
        } catch (error: CancellationException) {
            emit(RecognitionEvent("stopped"))
            // Rethrown so cancellation still reaches the caller after the stopped event.
            throw error
        } catch (error: Exception) {
            val message = error.message.orEmpty().ifBlank { "ShazamKit could not recognize this song." }
            // Covers failures whose text names an authorization problem, such as a
            // session-creation reason, so the next attempt fetches a new token.
            if (message.contains("UNAUTHORIZED", ignoreCase = true)) tokenClient.clear()
            emit(RecognitionEvent("error", message))
        } finally {
            // Cleared first so a later stop() finds no input to act on once it is being released.
            currentInput = null
            input?.stopAndRelease()
        }
    }

    /**
     * Only stops the recording and neither cancels recognize nor releases the input. runCatching
     * swallows any exception from the state check or the stop call.
     */
    fun stop() {
        currentInput?.audioRecord?.let { audioRecord ->
            runCatching {
                if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop()
                }
            }
        }
    }
    private companion object {
        const val LOG_TAG = "TabStudioRecognition"
        /**
         * The capture target before clamping; CAPTURE_GRACE_MS extends the wall-clock deadline
         * beyond it, and RESULT_WAIT_MS bounds the final wait for a late result.
         */
        const val MAX_CAPTURE_DURATION_MS = 6_000L
        const val CAPTURE_GRACE_MS = 6_000L
        const val RESULT_WAIT_MS = 3_000L
        const val LEVEL_INTERVAL_MS = 32L
    }
}
