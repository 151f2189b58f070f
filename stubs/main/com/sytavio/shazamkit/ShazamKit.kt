/*
 * Stand-in for the ShazamKit SDK's public API (outside code that no registry serves), with only the members that
 * TabStudio calls. The streaming session keeps the PCM that matchStream gives it and drives the first commit's
 * ShazamServiceBasedRetryMatcher; the Shazam catalog service behind it is the small in-process catalog in
 * internal/catalog.
 */
package com.sytavio.shazamkit

import com.sytavio.shazamkit.internal.catalog.CatalogRecognitionUseCase
import com.sytavio.shazamkit.internal.catalog.RecognitionUseCase
import com.sytavio.shazamkit.internal.catalog.TagIdGenerator
import com.sytavio.shazamkit.internal.session.streaming.StreamingSignatureGenerator
import com.sytavio.shazamkit.internal.session.streaming.recognition.ProgressiveRecognitionResult
import com.sytavio.shazamkit.internal.session.streaming.recognition.RetryMatcher
import com.sytavio.shazamkit.internal.session.streaming.recognition.ShazamServiceBasedRetryMatcher
import java.net.URL
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Imitates the public ShazamKit entry points: a catalog made from a token provider yields a
 * streaming session. The session's matchStream feeds PCM to a signature generator. Its
 * recognitionResults flow asks a retry matcher for results again and again, emits each final
 * result, waits out intermissions, and clears the buffered audio after every round. Matches come
 * from an in-process catalog rather than from Shazam's service.
 */
object ShazamKit {
    fun createShazamCatalog(developerTokenProvider: DeveloperTokenProvider): Catalog = Catalog(developerTokenProvider)

    fun createStreamingSession(
        catalog: Catalog,
        audioSampleRateInHz: AudioSampleRateInHz,
        readBufferSize: Int,
    ): ShazamKitResult<ShazamKitException, StreamingSession> =
        if (readBufferSize <= 0) ShazamKitResult.Failure(ShazamKitException("readBufferSize must be positive"))
        else ShazamKitResult.Success(StreamingSession(catalog, audioSampleRateInHz))
}

class DeveloperToken(val token: String)

fun interface DeveloperTokenProvider {
    fun provideDeveloperToken(): DeveloperToken
}

enum class AudioSampleRateInHz(val hz: Int) { SAMPLE_RATE_48000(48000) }

sealed class ShazamKitResult<out F, out S> {
    data class Success<S>(val data: S) : ShazamKitResult<Nothing, S>()
    data class Failure<F>(val reason: F) : ShazamKitResult<F, Nothing>()
}

class Catalog internal constructor(internal val developerTokenProvider: DeveloperTokenProvider) {
    val minimumQuerySignatureDurationInMs = 3_000L
    val maximumQuerySignatureDurationInMs = 12_000L
}

enum class MatchError { INVALID_SIGNATURE_DURATION, INVALID_SIGNATURE, UNAUTHORIZED }

open class ShazamKitException(message: String) : Exception(message)

class ShazamKitMatchException(val matchError: MatchError) : ShazamKitException(matchError.name)

/** A query signature: the dominant frequency of each window of the audio it was computed from. */
class Signature internal constructor(val durationInMs: Long, internal val frequenciesHz: IntArray) {
    override fun toString() = "Signature(durationInMs=$durationInMs)"
}

data class MatchedMediaItem(
    val title: String?,
    val artist: String?,
    val subtitle: String?,
    val artworkURL: URL?,
    val appleMusicURL: URL?,
    val videoURL: URL?,
    val webURL: URL?,
)

sealed class MatchResult {
    class Match(val matchedMediaItems: List<MatchedMediaItem>, val querySignature: Signature) : MatchResult()
    class NoMatch(val querySignature: Signature) : MatchResult()
    class Error(val exception: ShazamKitMatchException, val querySignature: Signature) : MatchResult()
}

class StreamingSession internal constructor(
    private val catalog: Catalog,
    sampleRate: AudioSampleRateInHz,
    recognitionUseCase: RecognitionUseCase = CatalogRecognitionUseCase(catalog),
) {
    private val signatureGenerator =
        StreamingSignatureGenerator(sampleRate.hz, catalog.maximumQuerySignatureDurationInMs)
    internal val matcher: RetryMatcher = ShazamServiceBasedRetryMatcher(
        signatureGenerator,
        recognitionUseCase,
        { response, signature ->
            if (response.matches.isEmpty()) MatchResult.NoMatch(signature)
            else MatchResult.Match(response.matches, signature)
        },
        { error -> ShazamKitMatchException(error.matchError) },
        TagIdGenerator(),
        catalog,
    )

    /** Keeps the first [meaningfulLengthInBytes] bytes of 16-bit little-endian mono PCM. */
    @Suppress("UNUSED_PARAMETER")
    fun matchStream(data: ByteArray, meaningfulLengthInBytes: Int, timestampInMs: Long) =
        signatureGenerator.append(data, meaningfulLengthInBytes)

    /** Matches the streamed audio again and again; each round after a final result or intermission uses new audio. */
    fun recognitionResults(): Flow<MatchResult> = flow {
        var retryMs = catalog.minimumQuerySignatureDurationInMs
        while (true) {
            when (val progressive = matcher.progressiveResult(retryMs)) {
                is ProgressiveRecognitionResult.FinalResult -> {
                    emit(progressive.result)
                    retryMs = catalog.minimumQuerySignatureDurationInMs
                }
                is ProgressiveRecognitionResult.Intermission -> {
                    delay(progressive.intermissionInMillis)
                    retryMs = progressive.retryMillis?.takeIf { it > 0 } ?: catalog.minimumQuerySignatureDurationInMs
                }
            }
            signatureGenerator.reset()
        }
    }
}
