/* Stand-in for the ShazamKit SDK's catalog service model: the service's answer to a signature, or its error. */
package com.sytavio.shazamkit.internal.catalog.model

import com.sytavio.shazamkit.MatchError
import com.sytavio.shazamkit.MatchedMediaItem

internal data class RecognitionResult(
    val matches: List<MatchedMediaItem>,
    /** A longer signature that the service asks for before it gives up on a match, if any. */
    val retryMs: Long?,
    val recordingIntermissionInSeconds: Int = 0,
)

internal enum class RecognitionError(val matchError: MatchError, val isRecoverable: Boolean) {
    UNAUTHORIZED(MatchError.UNAUTHORIZED, false),
    INVALID_SIGNATURE_DURATION(MatchError.INVALID_SIGNATURE_DURATION, true),
}
