package com.sytavio.shazamkit.internal.session.streaming.recognition

import com.daltezo.tabstudio.songPcm
import com.sytavio.shazamkit.AudioSampleRateInHz
import com.sytavio.shazamkit.DeveloperToken
import com.sytavio.shazamkit.MatchError
import com.sytavio.shazamkit.MatchResult
import com.sytavio.shazamkit.ShazamKit
import com.sytavio.shazamkit.ShazamKitResult
import com.sytavio.shazamkit.Signature
import com.sytavio.shazamkit.StreamingSession
import com.sytavio.shazamkit.internal.catalog.CatalogRecognitionUseCase
import com.sytavio.shazamkit.internal.catalog.RecognitionUseCase
import com.sytavio.shazamkit.internal.catalog.TagId
import com.sytavio.shazamkit.internal.catalog.catalogSongs
import com.sytavio.shazamkit.internal.catalog.model.RecognitionResult
import java.util.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ShazamServiceBasedRetryMatcherTest {
    private val catalog = ShazamKit.createShazamCatalog { DeveloperToken("token") }

    /** A session that has been streamed [pcm], 12 s of it. */
    private fun session(pcm: ByteArray, useCase: RecognitionUseCase = CatalogRecognitionUseCase(catalog)) =
        StreamingSession(catalog, AudioSampleRateInHz.SAMPLE_RATE_48000, useCase).apply { matchStream(pcm, pcm.size, 0) }

    private fun finalResult(session: StreamingSession, retryMs: Long) = runBlocking {
        (session.matcher.progressiveResult(retryMs) as ProgressiveRecognitionResult.FinalResult).result
    }

    @Test
    fun retriesARecoverableFailureOnceWithTheCatalogsMaximum() {
        val match = finalResult(session(songPcm(catalogSongs[0], 12)), 1_000) as MatchResult.Match
        assertEquals(12_000, match.querySignature.durationInMs)
        assertEquals("Ode to Joy", match.matchedMediaItems.single().title)

        val blank = ShazamKit.createShazamCatalog { DeveloperToken(" ") }
        val refused = finalResult(session(songPcm(catalogSongs[0], 12), CatalogRecognitionUseCase(blank)), 3_000)
        assertEquals(MatchError.UNAUTHORIZED, (refused as MatchResult.Error).exception.matchError)
        assertEquals(3_000, refused.querySignature.durationInMs)
    }

    @Test
    fun retriesANoMatchWithTheLongerSignatureThatTheServiceAsksFor() {
        val random = Random(1)
        val noise = ByteArray(48_000 * 2 * 12).also(random::nextBytes)
        val noMatch = finalResult(session(noise), 3_000) as MatchResult.NoMatch
        assertEquals(12_000, noMatch.querySignature.durationInMs)
    }

    @Test
    fun givesAnIntermissionInsteadOfAResult() = runBlocking {
        val throttled = object : RecognitionUseCase {
            override suspend fun recognize(signature: Signature, tagId: TagId) =
                ShazamKitResult.Success(RecognitionResult(emptyList(), retryMs = 4_000, recordingIntermissionInSeconds = 2))
        }
        assertEquals(
            ProgressiveRecognitionResult.Intermission(intermissionInMillis = 2_000, retryMillis = 4_000),
            session(ByteArray(48_000 * 2 * 3), throttled).matcher.progressiveResult(3_000),
        )
    }
}
