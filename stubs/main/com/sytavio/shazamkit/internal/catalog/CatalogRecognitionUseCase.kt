/*
 * Stand-in for the Shazam catalog service behind the ShazamKit SDK: a small catalog of songs kept here, each
 * described by its melody (one note every NOTE_MS, repeating), and a recognition that matches a signature's
 * window frequencies against every position of each melody.
 */
package com.sytavio.shazamkit.internal.catalog

import com.sytavio.shazamkit.Catalog
import com.sytavio.shazamkit.MatchedMediaItem
import com.sytavio.shazamkit.ShazamKitResult
import com.sytavio.shazamkit.Signature
import com.sytavio.shazamkit.internal.catalog.model.RecognitionError
import com.sytavio.shazamkit.internal.catalog.model.RecognitionResult
import com.sytavio.shazamkit.internal.session.streaming.StreamingSignatureGenerator.Companion.WINDOW_MS
import java.net.URL
import java.util.UUID
import kotlin.math.abs

internal data class TagId(val value: String)

internal class TagIdGenerator {
    fun generate() = TagId(UUID.randomUUID().toString())
}

internal interface RecognitionUseCase {
    suspend fun recognize(signature: Signature, tagId: TagId): ShazamKitResult<RecognitionError, RecognitionResult>
}

internal class CatalogSong(val item: MatchedMediaItem, val notesHz: IntArray) {
    /** True when at least MATCH_SHARE of the signature's windows carry the melody's note from some position on. */
    fun matches(frequenciesHz: IntArray): Boolean {
        val windowsPerNote = NOTE_MS / WINDOW_MS
        val length = notesHz.size * windowsPerNote
        return frequenciesHz.isNotEmpty() && (0 until length).any { start ->
            frequenciesHz.indices.count { index ->
                val expected = notesHz[(start + index) % length / windowsPerNote]
                abs(frequenciesHz[index] - expected) <= expected * TOLERANCE
            } >= frequenciesHz.size * MATCH_SHARE
        }
    }

    companion object {
        const val NOTE_MS = 500
        const val TOLERANCE = 0.03
        const val MATCH_SHARE = 0.75
    }
}

internal val catalogSongs = listOf(
    song(
        "Ode to Joy", "Ludwig van Beethoven", "Symphony No. 9",
        330, 330, 349, 392, 392, 349, 330, 294, 262, 262, 294, 330, 330, 294, 294,
    ),
    song(
        "Greensleeves", "Traditional", "English Folk Songs",
        440, 523, 587, 659, 698, 659, 587, 494, 392, 440, 494, 523, 440, 440, 415, 440, 494, 415, 330,
    ),
)

private fun song(title: String, artist: String, subtitle: String, vararg notesHz: Int): CatalogSong {
    val query = title.replace(' ', '+')
    return CatalogSong(
        MatchedMediaItem(
            title = title,
            artist = artist,
            subtitle = subtitle,
            artworkURL = URL("https://catalog.invalid/artwork/$query.png"),
            appleMusicURL = URL("https://music.apple.com/search?term=$query"),
            videoURL = URL("https://www.youtube.com/results?search_query=$query"),
            webURL = URL("https://musescore.com/sheetmusic?text=$query"),
        ),
        notesHz,
    )
}

internal class CatalogRecognitionUseCase(private val catalog: Catalog) : RecognitionUseCase {
    override suspend fun recognize(
        signature: Signature,
        tagId: TagId,
    ): ShazamKitResult<RecognitionError, RecognitionResult> {
        if (catalog.developerTokenProvider.provideDeveloperToken().token.isBlank()) {
            return ShazamKitResult.Failure(RecognitionError.UNAUTHORIZED)
        }
        if (signature.durationInMs < catalog.minimumQuerySignatureDurationInMs) {
            return ShazamKitResult.Failure(RecognitionError.INVALID_SIGNATURE_DURATION)
        }
        val matches = catalogSongs.filter { it.matches(signature.frequenciesHz) }.map { it.item }
        // No match on a shorter signature asks for one twice as long, up to the maximum.
        val maximum = catalog.maximumQuerySignatureDurationInMs
        val retryMs = if (matches.isEmpty() && signature.durationInMs < maximum) {
            minOf(signature.durationInMs * 2, maximum)
        } else null
        return ShazamKitResult.Success(RecognitionResult(matches, retryMs))
    }
}
