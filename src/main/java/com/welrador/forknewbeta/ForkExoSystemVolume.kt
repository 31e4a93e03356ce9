/*
 * Reads and sets the media stream volume as a percentage of the device's maximum.
 */
package com.welrador.forknewbeta

import android.content.Context
import android.media.AudioManager

/** Volume médias via [AudioManager]. */
object ForkExoSystemVolume {

    private fun audioManager(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * A floor of 1 keeps percent from dividing by zero.
     */
    fun maxVolume(context: Context): Int =
        audioManager(context).getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)

    fun currentVolume(context: Context): Int =
        audioManager(context).getStreamVolume(AudioManager.STREAM_MUSIC)

    fun percent(context: Context): Int {
        val max = maxVolume(context)
        // Integer division truncates: 7 of 15 gives 46.
        return (currentVolume(context) * 100) / max
    }

    fun setPercent(context: Context, percent: Int) {
        val max = maxVolume(context)
        val clamped = percent.coerceIn(0, 100)
        // 50% of 15 is 7.5, which truncates to 7. Flags 0 asks for no extra behaviour such as
        // showing the volume UI.
        val value = (max * clamped / 100f).toInt().coerceIn(0, max)
        audioManager(context).setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)
    }
}
