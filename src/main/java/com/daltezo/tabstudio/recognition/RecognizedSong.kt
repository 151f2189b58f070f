/*
 * Holds a matched song's metadata; toJson writes every field, empty strings included, and nests
 * the three link URLs under a links object.
 */
package com.daltezo.tabstudio.recognition

import org.json.JSONObject

data class RecognizedSong(
    val title: String,
    val artist: String,
    val album: String = "",
    val artworkUrl: String = "",
    val appleMusicUrl: String = "",
    val youtubeUrl: String = "",
    val shazamUrl: String = ""
) {
    fun toJson(): JSONObject = JSONObject()
        .put("title", title)
        .put("artist", artist)
        .put("album", album)
        .put("artworkUrl", artworkUrl)
        .put(
            "links",
            JSONObject()
                .put("appleMusic", appleMusicUrl)
                .put("youtube", youtubeUrl)
                .put("shazam", shazamUrl)
        )
}
