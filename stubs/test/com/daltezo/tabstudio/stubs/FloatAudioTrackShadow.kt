/*
 * Stand-in for the audio device under Robolectric, registered for every run in robolectric.properties.
 * Robolectric's AudioTrack takes no float writes (they return 0); this hands the floats on to its byte path.
 */
package com.daltezo.tabstudio.stubs

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class FloatAudioTrackShadow : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_float(
        audioData: FloatArray,
        offsetInFloats: Int,
        sizeInFloats: Int,
        format: Int,
        isBlocking: Boolean,
    ): Int {
        val bytes = ByteBuffer.allocateDirect(sizeInFloats * 4).order(ByteOrder.nativeOrder())
        bytes.asFloatBuffer().put(audioData, offsetInFloats, sizeInFloats)
        return native_write_native_bytes(bytes, 0, sizeInFloats * 4, format, isBlocking) / 4
    }
}
