/*
 * Lists the player's current tracks of one type as labelled options, shows them in a single-choice
 * dialog, and applies the picked one by replacing that type's selection overrides. Audio tracks
 * can also be addressed by a global index, which counts tracks across all supported audio groups
 * in the order currentTracks reports them. Each option keeps its track index and the media
 * TrackGroup it came from. SingleChoiceData holds the options in the same order as the dialog
 * labels, so a clicked position maps straight back to an option. Every selection change goes
 * through applySelection, which rebuilds trackSelectionParameters from the player's current ones.
 */
package com.welrador.forknewbeta

import android.content.Context
import android.util.Log
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

@OptIn(UnstableApi::class)
object ForkExoTrackPicker {
    private const val TAG = "ForkExoTrackPicker"

    fun selectFirstAudioTrack(player: ExoPlayer) {
        selectAudioByGlobalIndex(player, 0)
    }

    /**
     * Returns the global position of the first selected audio track. For example, with supported
     * audio groups A (2 tracks) and B (3 tracks) and B's second track selected, the result is 2 +
     * 1 = 3. It returns 0 when nothing is selected or there are no audio tracks.
     */
    fun currentAudioGlobalIndex(player: ExoPlayer): Int {
        var global = 0
        val groups = player.currentTracks.groups
        for (gi in groups.indices) {
            val group = groups[gi]
            if (group.type != C.TRACK_TYPE_AUDIO || !group.isSupported) continue
            for (ti in 0 until group.length) {
                if (group.isTrackSelected(ti)) return global
                global++
            }
        }
        return 0
    }

    /**
     * Counts tracks the same way as currentAudioGlobalIndex, decrementing remaining until it
     * reaches zero, then overrides that track. A negative or too-large index falls back to the
     * first track. An index of 0 with no audio tracks does nothing, which also keeps the fallback
     * from recursing.
     */
    fun selectAudioByGlobalIndex(player: ExoPlayer, globalIndex: Int) {
        var remaining = globalIndex
        val groups = player.currentTracks.groups
        for (gi in groups.indices) {
            val group = groups[gi]
            if (group.type != C.TRACK_TYPE_AUDIO || !group.isSupported) continue
            for (ti in 0 until group.length) {
                if (remaining == 0) {
                    // The empty label is never shown, because this option goes straight to
                    // applySelection.
                    applySelection(
                        player,
                        C.TRACK_TYPE_AUDIO,
                        TrackOption("", gi, ti, true, mediaTrackGroup = group.mediaTrackGroup),
                    )
                    return
                }
                remaining--
            }
        }
        if (globalIndex != 0) selectFirstAudioTrack(player)
    }

    /**
     * Only counts real tracks, so for text it is one less than the dialog's option count, which
     * adds an Off entry.
     */
    fun countTracks(player: ExoPlayer, trackType: Int): Int {
        var total = 0
        val groups = player.currentTracks.groups
        for (gi in groups.indices) {
            val group = groups[gi]
            if (group.type != trackType || !group.isSupported) continue
            total += group.length
        }
        return total
    }

    fun buildDialog(
        context: Context,
        player: ExoPlayer,
        trackType: Int,
        title: String,
    ): AlertDialog? {
        // Null only when a non-text type has no supported tracks, because text always has the Off
        // entry.
        val choice = singleChoiceData(context, player, trackType) ?: return null
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(choice.labels, choice.checkedIndex) { dialog, which ->
                choice.applyAt(player, trackType, which)
                // Tapping a row applies the selection at once, and the dialog closes without a
                // confirm step.
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    fun singleChoiceData(context: Context, player: ExoPlayer, trackType: Int): SingleChoiceData? {
        val options = buildOptions(context, player, trackType)
        if (options.isEmpty()) return null
        val labels = options.map { it.label }.toTypedArray()
        // If no option reports itself selected, row 0 is checked, which for text is the Off row.
        val checked = options.indexOfFirst { it.selected }.coerceAtLeast(0)
        return SingleChoiceData(labels, checked, options)
    }

    fun applySingleChoiceIndex(player: ExoPlayer, trackType: Int, data: SingleChoiceData, index: Int) {
        data.applyAt(player, trackType, index)
    }

    class SingleChoiceData(
        val labels: Array<String>,
        val checkedIndex: Int,
        private val options: List<TrackOption>,
    ) {
        fun applyAt(player: ExoPlayer, trackType: Int, index: Int) {
            // A position outside the options is ignored.
            val option = options.getOrNull(index) ?: return
            applySelection(player, trackType, option)
        }
    }

    private fun buildOptions(
        context: Context,
        player: ExoPlayer,
        trackType: Int,
    ): MutableList<TrackOption> {
        val options = mutableListOf<TrackOption>()
        // Off carries disable = true and no group, so applySelection turns the text type off
        // instead of adding an override. It shows as selected while text is disabled.
        if (trackType == C.TRACK_TYPE_TEXT) {
            val disabled = player.trackSelectionParameters.disabledTrackTypes.contains(
                C.TRACK_TYPE_TEXT,
            )
            options.add(
                TrackOption(
                    label = context.getString(R.string.fork_exo_subs_off),
                    groupIndex = -1,
                    trackIndex = -1,
                    selected = disabled,
                    disable = true,
                ),
            )
        }

        val groups = player.currentTracks.groups
        for (groupIndex in groups.indices) {
            val group = groups[groupIndex]
            if (group.type != trackType || !group.isSupported) continue
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                val label = formatLabel(context, format, trackType)
                val selected = group.isTrackSelected(trackIndex)
                options.add(
                    TrackOption(
                        label = label,
                        groupIndex = groupIndex,
                        trackIndex = trackIndex,
                        selected = selected,
                        mediaTrackGroup = group.mediaTrackGroup,
                    ),
                )
            }
        }
        return options
    }

    private fun applySelection(player: ExoPlayer, trackType: Int, option: TrackOption) {
        // Clearing every override of the type first leaves at most one override of it after the
        // call. Passing false to setTrackTypeDisabled re-enables a type that Off disabled.
        val params = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(trackType)
            .setTrackTypeDisabled(trackType, option.disable)

        if (!option.disable) {
            // The option keeps the track group it was built from, so a track list that changed
            // since (next item, late track info) gets no override on another group.
            val group = option.mediaTrackGroup!!
            params.addOverride(
                TrackSelectionOverride(group, option.trackIndex),
            )
            if (trackType == C.TRACK_TYPE_TEXT) {
                val format = group.getFormat(option.trackIndex)
                Log.d(
                    TAG,
                    "Select text track: label=${format.label} mime=${format.sampleMimeType} lang=${format.language}",
                )
            }
        }
        // Assigning the rebuilt parameters is what makes the player run track selection again.
        player.trackSelectionParameters = params.build()
    }

    private fun formatLabel(context: Context, format: Format, trackType: Int): String {
        val parts = mutableListOf<CharSequence>()
        format.label?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
        // Show the language by its display name in the UI locale, falling back to the raw code.
        format.language?.takeIf { it.isNotBlank() }?.let { language ->
            val locale = context.resources.configuration.locales[0]
            val languageLabel = Locale(language).getDisplayLanguage(locale).takeIf { it.isNotBlank() } ?: language
            parts.add(languageLabel)
        }
        if (trackType == C.TRACK_TYPE_VIDEO && format.height > 0) {
            parts.add("${format.height}p")
        }
        if (trackType == C.TRACK_TYPE_AUDIO && format.channelCount > 0) {
            parts.add("${format.channelCount}ch")
        }
        if (trackType == C.TRACK_TYPE_AUDIO && format.bitrate > 0) {
            // Bitrate is in bits per second and the division truncates, so 128000 shows as
            // "128kbps".
            parts.add("${format.bitrate / 1000}kbps")
        }
        // distinct drops repeats, such as a track label that equals the language name. For
        // example, label "English" with language "en" in an English UI gives "English · 2ch". A
        // blank result uses the default string.
        val label = parts.distinct().joinToString(" · ")
        return label.ifBlank { context.getString(R.string.fork_exo_track_default) }
    }

    /**
     * Selection reads trackIndex and mediaTrackGroup, not groupIndex. The Off option uses -1 for
     * both indices and has no group.
     */
    data class TrackOption(
        val label: String,
        val groupIndex: Int,
        val trackIndex: Int,
        val selected: Boolean,
        val disable: Boolean = false,
        val mediaTrackGroup: TrackGroup? = null,
    )
}
