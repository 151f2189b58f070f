package com.daltezo.tabstudio.recognition

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/** The microphone at 48000 Hz, mono, 16-bit PCM, read in chunks of [readBufferSize] bytes. */
class RecognitionAudioInput private constructor(val audioRecord: AudioRecord, val readBufferSize: Int) {

    fun stopAndRelease() {
        runCatching { if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop() }
        audioRecord.release()
    }

    companion object {
        private const val SAMPLE_RATE = 48000

        /** Needs RECORD_AUDIO, which the activity asks for before the service starts. */
        @SuppressLint("MissingPermission")
        fun microphone(): RecognitionAudioInput {
            val minimum = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            check(minimum > 0) { "The microphone does not support 48000 Hz 16-bit mono audio." }
            // At least 100 ms of audio a read.
            val readBufferSize = maxOf(minimum, SAMPLE_RATE / 10 * 2)
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                readBufferSize * 4,
            )
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                error("The microphone could not be opened.")
            }
            return RecognitionAudioInput(record, readBufferSize)
        }
    }
}
