/*
 * Matches streamed audio against a catalog by repeatedly building signatures and sending them for
 * recognition until a final outcome or an intermission is reached. progressiveResult drives the
 * whole flow and creates one tag id, which is reused for every attempt. recognizeProgressively
 * loops over signature generation and recognition. canRetryWaitingAtLeast and canWaitLonger pick
 * the next signature duration, and shouldTryAgain decides whether another attempt is made. The
 * last recognition and the signature it used are then turned into either a final MatchResult or an
 * Intermission carrying the service's timing values.
 */
package com.sytavio.shazamkit.internal.session.streaming.recognition

import com.sytavio.shazamkit.Catalog
import com.sytavio.shazamkit.MatchResult
import com.sytavio.shazamkit.ShazamKitMatchException
import com.sytavio.shazamkit.ShazamKitResult
import com.sytavio.shazamkit.Signature
import com.sytavio.shazamkit.internal.catalog.RecognitionUseCase
import com.sytavio.shazamkit.internal.catalog.TagId
import com.sytavio.shazamkit.internal.catalog.TagIdGenerator
import com.sytavio.shazamkit.internal.catalog.model.RecognitionError
import com.sytavio.shazamkit.internal.catalog.model.RecognitionResult
import com.sytavio.shazamkit.internal.log.ShazamKitLogger
import com.sytavio.shazamkit.internal.session.streaming.StreamingSignatureGenerator

internal class ShazamServiceBasedRetryMatcher(
    private val signatureGenerator: StreamingSignatureGenerator,
    private val recognitionUseCase: RecognitionUseCase,
    private val mapResponseToMatchResult: (RecognitionResult, Signature) -> MatchResult,
    private val mapRecognitionErrorToShazamKitMatchException: (RecognitionError) -> ShazamKitMatchException,
    private val tagIdGenerator: TagIdGenerator,
    private val catalog: Catalog
) : RetryMatcher {

    /**
     * retryMs is only the starting signature duration; later attempts may use longer or shorter
     * durations chosen from the responses.
     */
    override suspend fun progressiveResult(retryMs: Long): ProgressiveRecognitionResult {
        val tagId = tagIdGenerator.generate()
        val (progressiveResult, signature) = recognizeProgressively(
            initialSignatureDurationInMillis = retryMs,
            tagId = tagId
        )

        return when (progressiveResult) {
            is ShazamKitResult.Failure -> {
                // Errors are paired with the last signature sent, so the caller can see which
                // audio failed.
                val result = MatchResult.Error(
                    mapRecognitionErrorToShazamKitMatchException(progressiveResult.reason),
                    signature
                )

                logFinalResult(result)

                ProgressiveRecognitionResult.FinalResult(
                    result = result
                )
            }
            is ShazamKitResult.Success -> {
                val response = progressiveResult.data
                // A zero intermission means the service asks for no pause, so the response is
                // treated as final even if it has no matches.
                if (response.recordingIntermissionInSeconds == 0) {
                    val result = mapResponseToMatchResult(response, signature)

                    logFinalResult(result)
                    ProgressiveRecognitionResult.FinalResult(
                        result = result
                    )
                } else {
                    // The multiplication widens the Int seconds to Long milliseconds; for example,
                    // an intermission of 5 seconds becomes 5000 ms.
                    val intermissionInMillis =
                        response.recordingIntermissionInSeconds * MILLIS_IN_A_SECOND

                    ShazamKitLogger.lazyLog { "Intermission of $intermissionInMillis ms" }

                    ProgressiveRecognitionResult.Intermission(
                        intermissionInMillis = intermissionInMillis,
                        retryMillis = response.retryMs
                    )
                }
            }
        }
    }

    private suspend fun recognizeProgressively(
        initialSignatureDurationInMillis: Long,
        tagId: TagId
    ): Pair<ShazamKitResult<RecognitionError, RecognitionResult>, Signature> {
        // Carries the duration chosen for the next attempt across loop iterations.
        var signatureDurationInMillis =
            initialSignatureDurationInMillis

        ShazamKitLogger.lazyLog { "Generating signature of at least $signatureDurationInMillis ms" }
        var signature = signatureGenerator.generateSignatureWithAtLeastDurationMs(
            signatureDurationInMillis
        )

        // The loop exits only through the two returns below, so it ends only when the checks
        // report no retry or no further attempt.
        do {
            ShazamKitLogger.lazyLog { "Recognizing signature $signature" }

            val recognition = recognitionUseCase.recognize(
                signature = signature,
                tagId = tagId
            )

            val (canRetry, minimumDuration) =
                canRetryWaitingAtLeast(signatureDurationInMillis, recognition)
            if (canRetry) {
                // For a success this becomes the service's retryMs, or 0 when retryMs is absent;
                // for a recoverable failure it becomes the catalog maximum.
                signatureDurationInMillis = minimumDuration

                if (shouldTryAgain(recognition)) {
                    ShazamKitLogger.lazyLog {
                        "Generating signature of at least $signatureDurationInMillis ms"
                    }

                    signature = signatureGenerator.generateSignatureWithAtLeastDurationMs(
                        signatureDurationInMillis
                    )
                } else {
                    return Pair(recognition, signature)
                }
            } else {
                return Pair(recognition, signature)
            }
        } while (true)
    }

    /**
     * Returns whether another attempt is allowed and the minimum duration for the next signature;
     * a success always allows one, leaving shouldTryAgain to decide.
     */
    private fun canRetryWaitingAtLeast(
        signatureDurationMs: Long,
        recognition: ShazamKitResult<RecognitionError, RecognitionResult>
    ): Pair<Boolean, Long> {
        return when (recognition) {
            is ShazamKitResult.Failure -> {
                ShazamKitLogger.lazyLog { "Recognition failed: ${recognition.reason}" }

                canWaitLonger(signatureDurationMs, recognition.reason)
            }

            is ShazamKitResult.Success -> {
                recognition.data.retryMs?.let { retryMs ->
                    Pair(true, retryMs)
                } ?: Pair(true, 0L)
            }
        }
    }

    /**
     * Escalates straight to the catalog maximum, so failures get at most one longer attempt. For
     * example, with a 3000 ms start and a 12000 ms maximum, a recoverable failure retries at 12000
     * ms, and a second failure stops because 12000 is not below 12000.
     */
    private fun canWaitLonger(
        signatureDurationMs: Long,
        recognitionError: RecognitionError
    ): Pair<Boolean, Long> = if (
        recognitionError.isRecoverable &&
        signatureDurationMs < catalog.maximumQuerySignatureDurationInMs
    ) {
        Pair(true, catalog.maximumQuerySignatureDurationInMs)
    } else Pair(false, 0)

    private fun shouldTryAgain(
        recognition: ShazamKitResult<RecognitionError, RecognitionResult>
    ): Boolean {
        return when (recognition) {
            is ShazamKitResult.Failure -> recognition.reason.isRecoverable
            is ShazamKitResult.Success -> {
                // A success is retried only when there is no intermission, the service gave a
                // positive retryMs, and nothing matched.
                recognition.data.recordingIntermissionInSeconds == 0 &&
                    recognition.data.retryMs.isPositive() &&
                    recognition.data.matches.isEmpty()
            }
        }
    }

    /**
     * Treats a missing value as not positive, so a null retryMs ends the loop.
     */
    private fun Long?.isPositive() = this != null && this > 0

    private fun logFinalResult(matchResult: MatchResult) {
        ShazamKitLogger.lazyLog { "Final result: $matchResult" }
    }

    private companion object {
        const val MILLIS_IN_A_SECOND: Long = 1000
    }
}
