/*
 * Holds one process-wide LoudnessEnhancer bound to the player's audio session and adds a fixed
 * gain while normalization is enabled. apply releases it when normalization is disabled or there
 * is no session. For the same session it re-enables the existing effect; for a new session it
 * frees the old one and builds a new one. enhancer and attachedSessionId change together, and
 * release clears both.
 */
package com.welrador.forknewbeta

import android.media.audiofx.LoudnessEnhancer
import android.util.Log
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

/**
 * Программная нормализация громкости через [LoudnessEnhancer].
 */
internal object ForkExoVolumeNormalizer {

    private const val TAG = "ForkExoVolumeNorm"

    /** +8 dB. */
    private const val TARGET_GAIN_MB = 800

    private var enhancer: LoudnessEnhancer? = null
    private var attachedSessionId = 0

    fun apply(player: ExoPlayer?, enabled: Boolean) {
        if (!enabled) {
            release()
            return
        }
        // Session 0 counts as no session, which also covers a null player.
        val sessionId = player?.audioSessionId ?: 0
        if (sessionId == 0) {
            release()
            return
        }
        if (enhancer != null && attachedSessionId == sessionId) {
            enhancer?.setEnabled(true)
            return
        }
        // A new session frees the old effect first; if construction then throws, both fields stay
        // cleared, so the next apply retries.
        release()
        player?.let { logAudioFormat(it) }
        try {
            enhancer = LoudnessEnhancer(sessionId).also {
                it.setTargetGain(TARGET_GAIN_MB)
                it.setEnabled(true)
            }
            attachedSessionId = sessionId
            Log.d(TAG, "LoudnessEnhancer enabled session=$sessionId gain=${TARGET_GAIN_MB}mB")
        } catch (exception: Exception) {
            Log.w(TAG, "LoudnessEnhancer failed session=$sessionId", exception)
        }
    }

    fun release() {
        try {
            // Errors from releasing are ignored, so the fields are reset in every case.
            enhancer?.release()
        } catch (_: Exception) {
        }
        enhancer = null
        attachedSessionId = 0
    }

    private fun logAudioFormat(player: ExoPlayer) {
        for (group in player.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO || !group.isSelected) continue
            for (i in 0 until group.length) {
                if (!group.isTrackSelected(i)) continue
                val format = group.getTrackFormat(i)
                Log.d(
                    TAG,
                    "audio track: mime=${format.sampleMimeType} codecs=${format.codecs} " +
                        "ch=${format.channelCount} rate=${format.sampleRate} bitrate=${format.bitrate}",
                )
            }
        }
    }
}
