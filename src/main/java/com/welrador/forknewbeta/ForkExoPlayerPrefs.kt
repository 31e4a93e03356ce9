/*
 * Stores and validates player settings in a private SharedPreferences file: decoder mode, resize
 * mode, playback speed, volume normalization and control panel hide delay. Getters validate or
 * clamp what was stored, so unknown or out-of-range values read back as defaults, and most setters
 * clamp before writing. Slider helpers convert between setting values and zero-based progress
 * positions. extensionRendererMode maps a decoder mode to a Media3 extension renderer mode,
 * consulting ForkExoDeviceAudio.
 */
package com.welrador.forknewbeta

import android.content.Context
import android.content.SharedPreferences

import androidx.media3.exoplayer.DefaultRenderersFactory

object ForkExoPlayerPrefs {

    /**
     * Decoder mode strings saved under KEY_DECODER; hw_plus is the fallback for missing or unknown
     * values.
     */
    const val DECODER_HW_PLUS = "hw_plus"
    const val DECODER_HARDWARE = "hardware"
    const val DECODER_SOFTWARE = "software"

    const val KEY_DECODER = "decoder"
    const val KEY_RESIZE = "resize"
    const val KEY_SPEED = "speed"
    const val KEY_VOLUME_NORMALIZE = "volume_normalize"
    const val KEY_PANEL_HIDE_SEC = "panel_hide_sec"

    const val RESIZE_AUTO = "auto"
    const val RESIZE_FIT = "fit"
    const val RESIZE_FILL = "fill"
    const val RESIZE_ZOOM = "zoom"
    const val RESIZE_FIXED_WIDTH = "fixed_width"
    const val RESIZE_FIXED_HEIGHT = "fixed_height"

    const val DEFAULT_SPEED = 1f
    const val MIN_SPEED = 0.5f
    const val MAX_SPEED = 4f
    private const val SPEED_STEP = 0.1f

    const val DEFAULT_VOLUME_NORMALIZE = false

    const val DEFAULT_PANEL_HIDE_SEC = 2
    const val MIN_PANEL_HIDE_SEC = 1
    const val MAX_PANEL_HIDE_SEC = 6

    /**
     * Array order defines the cycle used by nextResize, and a new array is built on each call.
     */
    fun resizeModes(): Array<String> = arrayOf(
        RESIZE_AUTO,
        RESIZE_FIT,
        RESIZE_FILL,
        RESIZE_ZOOM,
        RESIZE_FIXED_WIDTH,
        RESIZE_FIXED_HEIGHT,
    )

    private const val PREFS = "fork_exo_player"
    /** Set by every saved decoder value, so a chosen "hardware" is not migrated again. */
    private const val KEY_DECODER_MIGRATED = "decoder_migrated"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The result is always one of the three decoder constants. An unknown stored string reads as
     * hw_plus but is not written back, unlike the hardware migration.
     */
    fun getDecoder(ctx: Context): String {
        val stored = prefs(ctx).getString(KEY_DECODER, DECODER_HW_PLUS) ?: DECODER_HW_PLUS
        // A "hardware" value stored before any decoder was saved here is rewritten to hw_plus and
        // saved back, so the migration happens only once per install.
        val migrated = prefs(ctx).getBoolean(KEY_DECODER_MIGRATED, false)
        val normalized = if (stored == DECODER_HARDWARE && !migrated) DECODER_HW_PLUS else stored
        if (normalized != stored) {
            setDecoder(ctx, normalized)
        }
        // This guard catches stored strings that are neither migrated nor recognized, which
        // setDecoder can write because it does not validate.
        return when (normalized) {
            DECODER_HARDWARE,
            DECODER_SOFTWARE,
            DECODER_HW_PLUS,
            -> normalized
            else -> DECODER_HW_PLUS
        }
    }

    /**
     * Writes hw_plus only when no decoder key exists; going through setDecoder also sets the
     * migrated flag, so a later hardware choice is kept.
     */
    fun ensureDefaultDecoder(ctx: Context) {
        val p = prefs(ctx)
        if (!p.contains(KEY_DECODER)) {
            setDecoder(ctx, DECODER_HW_PLUS)
        }
    }

    /**
     * Stores the value without validation, and apply() writes asynchronously, so getDecoder is
     * what enforces the allowed set.
     */
    fun setDecoder(ctx: Context, value: String) {
        prefs(ctx).edit().putString(KEY_DECODER, value).putBoolean(KEY_DECODER_MIGRATED, true).apply()
    }

    fun decoderOptions(): Array<String> = arrayOf(DECODER_HW_PLUS, DECODER_HARDWARE, DECODER_SOFTWARE)

    /**
     * Checks run in a fixed order: an x86 host always gives OFF, then a forced or device-preferred
     * FFmpeg gives PREFER. Otherwise software gives PREFER, hardware gives OFF, and hw_plus or
     * anything else gives ON.
     */
    fun extensionRendererMode(decoderMode: String, forceFfmpegPrefer: Boolean): Int {
        if (ForkExoDeviceAudio.isX86Host()) {
            return DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
        }
        if (forceFfmpegPrefer || ForkExoDeviceAudio.shouldPreferFfmpegAudio(decoderMode)) {
            return DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
        }
        return when (decoderMode) {
            DECODER_SOFTWARE -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            DECODER_HARDWARE -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
            else -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        }
    }

    fun getResize(ctx: Context): String {
        val stored = prefs(ctx).getString(KEY_RESIZE, RESIZE_AUTO) ?: RESIZE_AUTO
        return if (stored in resizeModes()) stored else RESIZE_AUTO
    }

    fun setResize(ctx: Context, value: String) {
        val safe = if (value in resizeModes()) value else RESIZE_AUTO
        prefs(ctx).edit().putString(KEY_RESIZE, safe).apply()
    }

    fun nextResize(current: String): String {
        val modes = resizeModes()
        // An unknown current value is treated as index 0 (auto), so the next mode is fit;
        // fixed_height wraps back to auto.
        val idx = modes.indexOf(current).let { if (it < 0) 0 else it }
        return modes[(idx + 1) % modes.size]
    }

    fun getSpeed(ctx: Context): Float {
        return prefs(ctx).getFloat(KEY_SPEED, DEFAULT_SPEED).coerceIn(MIN_SPEED, MAX_SPEED)
    }

    fun setSpeed(ctx: Context, value: Float) {
        prefs(ctx).edit().putFloat(KEY_SPEED, value.coerceIn(MIN_SPEED, MAX_SPEED)).apply()
    }

    /**
     * The 0.5 to 4 range in 0.1 steps maps to progress 0 to 35; for example, 1.0 gives round(0.5 /
     * 0.1) = 5, and rounding absorbs float error in the division.
     */
    fun speedToProgress(speed: Float): Int {
        return Math.round((speed.coerceIn(MIN_SPEED, MAX_SPEED) - MIN_SPEED) / SPEED_STEP)
    }

    /**
     * Negative progress is treated as 0 and anything above 35 clamps to 4; for example, progress 5
     * gives 0.5 + 5 * 0.1, which is about 1.0.
     */
    fun progressToSpeed(progress: Int): Float {
        val steps = progress.coerceAtLeast(0)
        return (MIN_SPEED + steps * SPEED_STEP).coerceIn(MIN_SPEED, MAX_SPEED)
    }

    fun isVolumeNormalizeEnabled(ctx: Context): Boolean {
        return prefs(ctx).getBoolean(KEY_VOLUME_NORMALIZE, DEFAULT_VOLUME_NORMALIZE)
    }

    fun setVolumeNormalizeEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_VOLUME_NORMALIZE, enabled).apply()
    }

    /**
     * A stored value outside 1 to 6 is clamped on read, for example 10 reads as 6.
     */
    fun getPanelHideSec(ctx: Context): Int {
        return prefs(ctx).getInt(KEY_PANEL_HIDE_SEC, DEFAULT_PANEL_HIDE_SEC)
            .coerceIn(MIN_PANEL_HIDE_SEC, MAX_PANEL_HIDE_SEC)
    }

    fun setPanelHideSec(ctx: Context, seconds: Int) {
        val safe = seconds.coerceIn(MIN_PANEL_HIDE_SEC, MAX_PANEL_HIDE_SEC)
        prefs(ctx).edit().putInt(KEY_PANEL_HIDE_SEC, safe).apply()
    }

    /**
     * Seconds 1 to 6 map to progress 0 to 5; the default 2 s gives 1.
     */
    fun panelHideSecToProgress(seconds: Int): Int {
        return seconds.coerceIn(MIN_PANEL_HIDE_SEC, MAX_PANEL_HIDE_SEC) - MIN_PANEL_HIDE_SEC
    }

    /**
     * Progress 5 gives 6 s; larger values clamp to 6 and negative values give 1.
     */
    fun progressToPanelHideSec(progress: Int): Int {
        val steps = progress.coerceAtLeast(0)
        return (MIN_PANEL_HIDE_SEC + steps).coerceIn(MIN_PANEL_HIDE_SEC, MAX_PANEL_HIDE_SEC)
    }

    /**
     * Multiplying by a Long literal makes the result a Long; the default 2 s gives 2000 ms.
     */
    fun getPanelHideMs(ctx: Context): Long {
        return getPanelHideSec(ctx) * 1000L
    }
}
