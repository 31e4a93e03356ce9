package com.welrador.forknewbeta

/** Rewind hold step size: grows every 3 ticks (10s, 30s, 60s, 90s, 180s, then +30s per group). */
object ForkExoRewindSteps {
    const val HOLD_INTERVAL_MS = 300L

    /**
     * Example: ticks 0–2 give 10s; tick 15 gives 180 + (5 − 4) × 30 = 210s.
     */
    fun stepSecForTick(tickIndex: Int): Long =
        when {
            tickIndex / 3 == 0 -> 10L
            tickIndex / 3 == 1 -> 30L
            tickIndex / 3 == 2 -> 60L
            tickIndex / 3 == 3 -> 90L
            tickIndex / 3 == 4 -> 180L
            else -> 180L + (tickIndex / 3 - 4).toLong() * 30L
        }
}
