/*
 * Turns player settings and the player's currently selected tracks into short display strings. The
 * settings methods map stored preference values or numbers to string resources, falling back to a
 * default label for unknown values. The track methods read `ExoPlayer.currentTracks` through the
 * private `selectedVideoFormat` helper or their own loop, and return the "auto" or "off" label
 * when there is no player or no selection.
 */
package com.welrador.forknewbeta

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

/**
 * Human-readable labels for player settings and selected tracks.
 */
internal object ForkExoLabels {

    /**
     * Any value other than the software or hardware constant, including unknown strings, gets the
     * hw-plus label.
     */
    fun decoderLabel(ctx: Context, value: String): String =
        when (value) {
            ForkExoPlayerPrefs.DECODER_SOFTWARE -> ctx.getString(R.string.fork_exo_decoder_software)
            ForkExoPlayerPrefs.DECODER_HARDWARE -> ctx.getString(R.string.fork_exo_decoder_hardware)
            else -> ctx.getString(R.string.fork_exo_decoder_hw_plus)
        }

    /**
     * Unrecognized values fall through to the fit label.
     */
    fun scaleLabel(ctx: Context, value: String): String =
        when (value) {
            ForkExoPlayerPrefs.RESIZE_AUTO -> ctx.getString(R.string.fork_exo_scale_auto)
            ForkExoPlayerPrefs.RESIZE_FILL -> ctx.getString(R.string.fork_exo_scale_fill)
            ForkExoPlayerPrefs.RESIZE_ZOOM -> ctx.getString(R.string.fork_exo_scale_zoom)
            ForkExoPlayerPrefs.RESIZE_FIXED_WIDTH -> ctx.getString(R.string.fork_exo_scale_fixed_width)
            ForkExoPlayerPrefs.RESIZE_FIXED_HEIGHT -> ctx.getString(R.string.fork_exo_scale_fixed_height)
            else -> ctx.getString(R.string.fork_exo_scale_fit)
        }

    fun volumeNormalizeLabel(ctx: Context, enabled: Boolean): String =
        ctx.getString(if (enabled) R.string.fork_exo_on else R.string.fork_exo_off)

    fun speedLabel(speed: Float): String {
        // Whole-number speeds skip decimal formatting, so 2.0 becomes "2×".
        val isWholeUnit = speed == speed.toLong().toFloat()
        // Fractional speeds are rounded to two decimals with US formatting, then trailing zeros
        // and a bare dot are removed: 1.50 becomes "1.5×" and 1.25 stays "1.25×".
        val body = if (isWholeUnit) {
            speed.toLong().toString()
        } else {
            "%.2f".format(Locale.US, speed).trimEnd('0').trimEnd('.')
        }
        return "$body×"
    }

    /**
     * The context is not used; the value is clamped to the preference range and shown as a plain
     * number.
     */
    fun panelHideLabel(ctx: Context, seconds: Int): String =
        seconds.coerceIn(ForkExoPlayerPrefs.MIN_PANEL_HIDE_SEC, ForkExoPlayerPrefs.MAX_PANEL_HIDE_SEC).toString()

    /**
     * Out-of-range modes are clamped first, so 0 shows as sequential and 7 shows as off.
     */
    fun playbackModeLabel(ctx: Context, mode: Int): String =
        when (mode.coerceIn(1, 4)) {
            2 -> ctx.getString(R.string.fork_exo_playback_repeat_one)
            3 -> ctx.getString(R.string.fork_exo_playback_repeat_all)
            4 -> ctx.getString(R.string.fork_exo_playback_off)
            else -> ctx.getString(R.string.fork_exo_playback_sequential)
        }

    /**
     * A height of zero or less means no known track and shows auto; 1440 lands in the FHD bucket,
     * and anything under 480, such as 360, uses the pixel-count string.
     */
    fun qualityShortLabel(ctx: Context, height: Int): String =
        when {
            height <= 0 -> ctx.getString(R.string.fork_exo_quality_auto)
            height >= 2160 -> ctx.getString(R.string.fork_exo_quality_4k)
            height >= 1080 -> ctx.getString(R.string.fork_exo_quality_fhd)
            height >= 720 -> ctx.getString(R.string.fork_exo_quality_hd)
            height >= 480 -> ctx.getString(R.string.fork_exo_quality_sd)
            else -> ctx.getString(R.string.fork_exo_quality_px, height)
        }

    fun qualityFromPlayer(ctx: Context, player: ExoPlayer?): String =
        qualityShortLabel(ctx, selectedVideoFormat(player)?.height ?: 0)

    /**
     * The format label and the pixel string are joined with a middle dot, and `distinct` drops one
     * when both are identical. When neither exists, the method falls back to the height bucket.
     */
    fun selectedVideoLabel(ctx: Context, player: ExoPlayer?): String {
        val format = selectedVideoFormat(player)
            ?: return ctx.getString(R.string.fork_exo_quality_auto)
        return listOfNotNull(
            format.label?.takeIf { it.isNotBlank() },
            format.height.takeIf { it > 0 }?.let { ctx.getString(R.string.fork_exo_quality_px, it) },
        ).distinct().joinToString(" \u00b7 ").ifBlank { qualityShortLabel(ctx, format.height) }
    }

    fun selectedTextLabel(ctx: Context, player: ExoPlayer?): String {
        if (player == null) return ctx.getString(R.string.fork_exo_subs_off)
        // The search stops at the first selected text group. A label is preferred over a language
        // code, and the generic default label is used when both are blank.
        for (group in player.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_TEXT || !group.isSelected) continue
            for (index in 0 until group.length) {
                if (!group.isTrackSelected(index)) continue
                val format = group.getTrackFormat(index)
                return format.label?.takeIf { it.isNotBlank() }
                    ?: format.language?.takeIf { it.isNotBlank() }
                    ?: ctx.getString(R.string.fork_exo_track_default)
            }
            // Only the text group with a selected track is considered.
            return ctx.getString(R.string.fork_exo_subs_off)
        }
        return ctx.getString(R.string.fork_exo_subs_off)
    }

    /**
     * The first selected track in any video group wins. The group's own `isSelected` flag is not
     * checked here.
     */
    private fun selectedVideoFormat(player: ExoPlayer?): Format? {
        if (player == null) return null
        for (group in player.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_VIDEO) continue
            for (index in 0 until group.length) {
                if (group.isTrackSelected(index)) return group.getTrackFormat(index)
            }
        }
        return null
    }
}
