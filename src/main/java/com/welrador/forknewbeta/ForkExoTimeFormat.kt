/*
 * Formats millisecond times as clock strings, both for playback positions and for signed seek
 * offsets.
 */
package com.welrador.forknewbeta

import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object ForkExoTimeFormat {

    fun formatPosition(ms: Long): String {
        // Hours appear only past one hour: 3725000 gives "1:02:05" and 65000 gives "01:05".
        if (ms < 0L) return "00:00"
        val totalSec = TimeUnit.MILLISECONDS.toSeconds(ms)
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return if (h > 0) {
            String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s)
        } else {
            String.format(Locale.getDefault(), "%02d:%02d", m, s)
        }
    }

    /** Delta relatif signé (+0:01:40). */
    fun formatDelta(deltaMs: Long): String {
        // Zero counts as "+". Negative deltas use the "−" character, not a hyphen.
        val sign = if (deltaMs >= 0) "+" else "−"
        // Sub-second remainders are dropped, and hours are always shown: 100000 gives "+0:01:40".
        val absSec = abs(deltaMs) / 1000
        val h = absSec / 3600
        val m = (absSec % 3600) / 60
        val s = absSec % 60
        return String.format(Locale.getDefault(), "%s%d:%02d:%02d", sign, h, m, s)
    }
}
