/*
 * Models one recognition status update and serializes it to a JSON string; level and result appear
 * only when non-null, and four types mark a finished session.
 */
package com.daltezo.tabstudio.recognition

import org.json.JSONObject

data class RecognitionEvent(
    val type: String,
    val message: String = "",
    val level: Int? = null,
    val result: RecognizedSong? = null
) {
    fun toJson(): String = JSONObject()
        .put("type", type)
        .put("message", message)
        .apply {
            level?.let { put("level", it) }
            result?.let { put("result", it.toJson()) }
        }
        .toString()

    val isTerminal: Boolean
        get() = type in setOf("match", "no_match", "error", "stopped")
}
