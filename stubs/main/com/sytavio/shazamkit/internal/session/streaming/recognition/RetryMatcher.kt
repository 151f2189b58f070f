/* Stand-in for the ShazamKit SDK's retry matcher types, which its ShazamServiceBasedRetryMatcher implements and returns. */
package com.sytavio.shazamkit.internal.session.streaming.recognition

import com.sytavio.shazamkit.MatchResult

internal interface RetryMatcher {
    suspend fun progressiveResult(retryMs: Long): ProgressiveRecognitionResult
}

internal sealed class ProgressiveRecognitionResult {
    data class FinalResult(val result: MatchResult) : ProgressiveRecognitionResult()
    data class Intermission(val intermissionInMillis: Long, val retryMillis: Long?) : ProgressiveRecognitionResult()
}
