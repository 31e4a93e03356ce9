/*
 * Builds and drives an on-screen player control panel. It looks up the panel's views once, sends
 * every click, touch, key and seek-bar event out through the constructor callbacks, and draws
 * player state (play/pause icon, quality label, video size, timeline and time labels) when the
 * host calls bindPlayer or update. The timeline either follows the player or shows a preview held
 * in rewindPreviewMs, timelinePreviewFraction and previewAbsoluteSec; dragging, D-pad scrubbing
 * and rewind holds fill the preview and clearTimelinePreview empties it. IPTV archive and EPG data
 * switch the time labels to clock times. One main-thread Handler runs the auto-hide timer, the
 * one-second clock and repeated scrub steps.
 */
package com.welrador.forknewbeta

import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Every user action leaves through one of these callbacks. The panel never calls the player's
 * transport methods itself; it only reads position, duration, tracks and state from the bound
 * player. The callbacks after onPlaylist default to no-ops, so a host may omit them.
 */
class ForkExoPlayerPanel(
    private val root: View,
    private val onUserSeek: (Float) -> Unit,
    private val onPlayPause: () -> Unit,
    private val onRewindPressed: (forward: Boolean) -> Unit,
    private val onRewindReleased: () -> Unit,
    private val onSeekStart: () -> Unit,
    private val onSeekEnd: () -> Unit,
    private val onPrev: () -> Unit,
    private val onNext: () -> Unit,
    private val onAudio: () -> Unit,
    private val onSubs: () -> Unit,
    private val onExtSubs: () -> Unit,
    private val onQuality: () -> Unit,
    private val onVolume: () -> Unit,
    private val onAspectRatio: () -> Unit,
    private val onSettings: () -> Unit,
    private val onFullscreen: () -> Unit,
    private val onPlaylist: () -> Unit,
    private val onPanelVisibilityChanged: (Boolean) -> Unit = {},
    private val onSeekPreview: (targetMs: Long, deltaMs: Long) -> Unit = { _, _ -> },
    private val onSeekPreviewEnd: () -> Unit = {},
    private val onSeekApplyDeferred: () -> Unit = {},
    private val onSeekPressStarted: () -> Unit = {},
    private val onRestorePosition: () -> Unit = {},
    private val onClose: () -> Unit = {}
) {
    // Every view is looked up once, when the panel is built. Each field typed as non-null makes
    // construction throw if the layout lacks that id. Only the EPG program line, the EPG next line
    // and the meta block are nullable, and the code checks them for null at each use.
    private val panelRoot: ViewGroup = root.findViewById(R.id.fork_exo_panel_root)
    private val header: View = root.findViewById(R.id.fork_exo_header)
    private val headerTextBlock: View = root.findViewById(R.id.fork_exo_header_text_block)
    private val headerMain: View = root.findViewById(R.id.fork_exo_header_main)
    private val iptvBar: View = root.findViewById(R.id.fork_exo_iptv_bar)
    private val iptvLine1ChannelView: TextView = root.findViewById(R.id.fork_exo_iptv_line1_channel)
    private val iptvResolutionView: TextView = root.findViewById(R.id.fork_exo_iptv_resolution)
    private val iptvLine2CurrentView: TextView = root.findViewById(R.id.fork_exo_iptv_line2_current)
    private val iptvLine3NextView: TextView = root.findViewById(R.id.fork_exo_iptv_line3_next)
    private val timeline: SeekBar = root.findViewById(R.id.fork_exo_timeline)
    private val timeNow: TextView = root.findViewById(R.id.fork_exo_time_now)
    private val timeEnd: TextView = root.findViewById(R.id.fork_exo_time_end)

    private val btnPrev: ImageButton = root.findViewById(R.id.fork_exo_btn_prev)
    private val btnNext: ImageButton = root.findViewById(R.id.fork_exo_btn_next)
    private val btnTstart: ImageButton = root.findViewById(R.id.fork_exo_btn_tstart)
    private val btnRprev: ImageButton = root.findViewById(R.id.fork_exo_btn_rprev)
    private val btnPlay: ImageButton = root.findViewById(R.id.fork_exo_btn_play)
    private val btnRestore: TextView = root.findViewById(R.id.fork_exo_btn_restore)
    private val btnRnext: ImageButton = root.findViewById(R.id.fork_exo_btn_rnext)
    private val btnTend: ImageButton = root.findViewById(R.id.fork_exo_btn_tend)
    private val btnAudio: ImageButton = root.findViewById(R.id.fork_exo_btn_audio)
    private val btnSubs: ImageButton = root.findViewById(R.id.fork_exo_btn_subs)
    private val btnExtSubs: ImageButton = root.findViewById(R.id.fork_exo_btn_ext_subs)
    private val btnQuality: TextView = root.findViewById(R.id.fork_exo_btn_quality)
    private val btnAspect: ImageButton = root.findViewById(R.id.fork_exo_btn_aspect)
    private val btnVolume: ImageButton = root.findViewById(R.id.fork_exo_btn_volume)
    private val btnSettings: ImageButton = root.findViewById(R.id.fork_exo_btn_settings)
    private val btnPlaylist: ImageButton = root.findViewById(R.id.fork_exo_btn_playlist)
    private val btnFullscreen: ImageButton = root.findViewById(R.id.fork_exo_btn_fullscreen)
    private val btnClose: ImageButton = root.findViewById(R.id.fork_exo_btn_close)
    private val topEndBar: View = root.findViewById(R.id.fork_exo_top_end)
    private val controlsRow: ViewGroup = root.findViewById(R.id.fork_exo_controls_row)
    private val leftBar: View = root.findViewById(R.id.fork_exo_left)
    private val centerBar: View = root.findViewById(R.id.fork_exo_center)
    private val rightBar: View = root.findViewById(R.id.fork_exo_right)
    private val titleView: TextView = root.findViewById(R.id.fork_exo_title)
    private val movTitleView: TextView = root.findViewById(R.id.fork_exo_mov_title)
    private val movBadgeView: TextView = root.findViewById(R.id.fork_exo_mov_badge)
    private val epgProgramView: TextView? = root.findViewById(R.id.fork_exo_epg_program)
    private val epgNextView: TextView? = root.findViewById(R.id.fork_exo_epg_next)
    private val descriptionScroll: ScrollView = root.findViewById(R.id.fork_exo_description_scroll)
    private val descriptionView: TextView = root.findViewById(R.id.fork_exo_description)
    private val panelMetaBlock: View? = root.findViewById(R.id.fork_exo_panel_meta)
    private val infoRightView: TextView = root.findViewById(R.id.fork_exo_info_right)
    private val panelResolutionView: TextView = root.findViewById(R.id.fork_exo_panel_resolution)
    private val clockView: TextView = root.findViewById(R.id.fork_exo_clock)
    private val infoValues: View = root.findViewById(R.id.fork_exo_info_values)
    private val resolutionView: TextView = root.findViewById(R.id.fork_exo_resolution)
    private val statView: TextView = root.findViewById(R.id.fork_exo_stat)
    private val speedInfoView: TextView = root.findViewById(R.id.fork_exo_speed_info)
    private val piecesContainer: LinearLayout = root.findViewById(R.id.fork_exo_pieces)

    // All delayed work (auto-hide, clock ticks, scrub repeats) is posted here, so it runs on the
    // main thread where the views may be touched.
    private val handler = Handler(Looper.getMainLooper())
    private var hideRunnable: Runnable? = null
    private var clockRunnable: Runnable? = null
    // Layout values read at construction serve as baselines. applyPanelSpacing and the insets
    // listener compute from them rather than from the current values, so repeated passes do not
    // stack extra padding or margin.
    private var basePanelPaddingBottom = panelRoot.paddingBottom
    // Padding that applyPanelSpacing picks for the current screen shape. The insets listener adds
    // the bottom system inset on top of it.
    private var effectivePanelPaddingBottom = basePanelPaddingBottom
    // The same params object is changed in place and then assigned back to controlsRow, which
    // makes the row lay out again.
    private val controlsRowMarginParams = controlsRow.layoutParams as ViewGroup.MarginLayoutParams
    private var baseControlsMarginTop = controlsRowMarginParams.topMargin
    private var baseControlsMarginBottom = controlsRowMarginParams.bottomMargin
    // Assumes both time labels sit in one parent row. That row is shown or hidden as a whole in
    // the seek-only view.
    private val timeRow = timeNow.parent as View
    private val timeRowMarginParams = timeRow.layoutParams as ViewGroup.MarginLayoutParams
    private var baseTimeRowMarginTop = timeRowMarginParams.topMargin
    // Converts the label's pixel size back to sp so a fixed amount can be added later. For
    // example, 42 px at a scaledDensity of 3 gives 14 sp, and wide landscape then sets 17 sp.
    private var baseTimeTextSp = timeNow.textSize / timeNow.resources.displayMetrics.scaledDensity
    private var baseHeaderPaddingTop = header.paddingTop
    private var baseHeaderPaddingStart = header.paddingStart
    private var baseHeaderPaddingEnd = header.paddingEnd
    // Falls back to 0 when the top-end bar's params carry no margins.
    private var baseTopEndMarginTop = (topEndBar.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
    private var baseTopEndMarginEnd = (topEndBar.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0
    // True while a finger drags the seek bar or a D-pad scrub is held. update() then leaves the
    // timeline alone, so player progress does not fight the user's thumb.
    private var userSeeking = false
    // True while the panel is trimmed to just the time row and timeline during a seek. It changes
    // only inside applySeekUiOnly.
    private var seekUiOnly = false

    val isSeekUiOnly: Boolean
        get() = seekUiOnly

    private var hasPlaylist = false
    private var hasPrevItem = false
    private var hasNextItem = false
    private var streamQualityKey: String? = null

    // Control that show() and restoreFocus() return D-pad focus to. It starts on play/pause.
    private var lastFocusedControlId: Int = R.id.fork_exo_btn_play
    // Starts as true and is recomputed in init before the first layout is applied.
    private var controlsCompact = true
    private var boundPlayer: ExoPlayer? = null
    private var isPaused = false
    // When set, this freezes the play/pause icon at the stored value instead of following the
    // player. Null means the icon follows the player.
    private var playPauseIconLocked: Boolean? = null
    // Preview state. A rewind-hold position in player milliseconds, a 0..1 timeline fraction, and
    // an absolute epoch second for IPTV archive. While either of the first two is non-null,
    // update() redraws the preview instead of playback.
    private var rewindPreviewMs: Long? = null
    private var timelinePreviewFraction: Float? = null
    private var previewAbsoluteSec: Long? = null
    /** Позиция плеера (мс) при старте перемотки таймлайна — для deltaMs предпросмотра. */
    private var seekStartMs = 0L
    // IPTV state. iptvHasContent decides whether the IPTV bar replaces the normal header, and the
    // archive session switches the timeline to clock times.
    private var iptvMode = false
    private var iptvHasContent = false
    private var iptvArchiveSession: ForkExoIptv.Session? = null
    private var hasPlaylistButton = false
    // D-pad scrub state. tickIndex counts repeats since the press began, so each step size can be
    // chosen per tick by ForkExoRewindSteps.
    private var timelineScrubTickIndex = 0
    private var timelineScrubActive = false
    private var timelineScrubForward = false
    // Runs once per HOLD_INTERVAL_MS while a scrub key is held. It moves the preview by the step
    // for the next tick and then reposts itself.
    private val timelineScrubRunnable = object : Runnable {
        override fun run() {
            if (!timelineScrubActive) return
            timelineScrubTickIndex++
            val step = ForkExoRewindSteps.stepSecForTick(timelineScrubTickIndex)
            nudgeTimelineProgress(timelineScrubForward, step)
            // The nudge calls onSeekPreview in the host, which may end the scrub. The flag is read
            // again here so a scrub that has ended is not rescheduled.
            if (timelineScrubActive) {
                handler.postDelayed(this, ForkExoRewindSteps.HOLD_INTERVAL_MS)
            }
        }
    }
    // EPG data for a live channel without archive playback, and the programme start in epoch
    // seconds. A start of 0 means it is unknown.
    private var iptvLiveEpg: ForkExoIptv.EpgNow? = null
    private var iptvEpgStartSec = 0L
    // Wanted visibility of the optional right-hand buttons. rightGroup reads these flags too, so
    // D-pad order follows what is shown. External subtitles stay off until updateOptionalButtons
    // enables them.
    private var audioButtonEnabled = true
    private var subsButtonEnabled = true
    private var extSubsButtonEnabled = false
    private var qualityButtonEnabled = true

    private var torrentInfoActive = false

    // Wires all listeners first. It then applies spacing, insets, clock, playlist state and
    // control mode, in that order, because the insets listener reads the padding that
    // applyPanelSpacing sets.
    init {
        // Some buttons record their own id before calling out, and others record whatever holds
        // focus. Either way the host can bring focus back to the control after a dialog closes.
        btnPrev.setOnClickListener {
            rememberFocusControl(R.id.fork_exo_btn_prev)
            onPrev()
        }
        btnNext.setOnClickListener {
            rememberFocusControl(R.id.fork_exo_btn_next)
            onNext()
        }
        // The jump-to-start and jump-to-end buttons only report the request; the host does the
        // seek.
        btnTstart.setOnClickListener { onSeekStart() }
        // Rewind buttons get touch and key listeners instead of a click listener, so a hold
        // reaches the host as a press and release pair.
        setupRewindButton(btnRprev, forward = false)
        btnPlay.setOnClickListener { onPlayPause() }
        btnRestore.setOnClickListener { onRestorePosition() }
        setupRewindButton(btnRnext, forward = true)
        btnTend.setOnClickListener { onSeekEnd() }
        btnAudio.setOnClickListener { onAudio() }
        btnSubs.setOnClickListener { onSubs() }
        btnExtSubs.setOnClickListener { onExtSubs() }
        btnQuality.setOnClickListener { onQuality() }
        btnAspect.setOnClickListener {
            rememberFocusControl(R.id.fork_exo_btn_aspect)
            onAspectRatio()
        }
        btnVolume.setOnClickListener {
            rememberFocus()
            onVolume()
        }
        btnSettings.setOnClickListener {
            rememberFocus()
            onSettings()
        }
        btnPlaylist.setOnClickListener {
            rememberFocus()
            onPlaylist()
        }
        btnFullscreen.setOnClickListener {
            rememberFocus()
            onFullscreen()
        }
        btnClose.setOnClickListener {
            onClose()
        }

        // Focus memory for every button. The timeline is left out because its own focus listener,
        // set below, both swaps drawables and records focus, and a second listener would replace
        // it.
        listOf(
            btnPrev, btnNext, btnTstart, btnRprev, btnPlay, btnRestore, btnRnext, btnTend,
            btnAudio, btnSubs, btnExtSubs, btnQuality, btnAspect, btnVolume, btnSettings, btnPlaylist, btnFullscreen, btnClose
        ).forEach { attachFocusMemory(it) }

        // Dragging updates only the preview and reports it through onSeekPreview. The host commits
        // the seek after onSeekApplyDeferred.
        timeline.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Changes made by code, such as applyTimelineFraction setting progress, are
                // ignored. A max of 0 would divide by zero.
                if (!fromUser || seekBar == null || seekBar.max <= 0) return
                userSeeking = true
                // For example, progress 250 of max 1000 gives 0.25.
                val fraction = progress.toFloat() / seekBar.max
                timelinePreviewFraction = fraction
                syncPreviewAbsoluteSec(fraction)
                renderTimelinePosition(boundPlayer)
                // The target and delta come from the same fraction. For an archive they are
                // absolute milliseconds; otherwise they are milliseconds within the media.
                val (targetMs, deltaMs) = previewForTimelineFraction(fraction)
                onSeekPreview(targetMs, deltaMs)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                userSeeking = true
                // The start position is captured here so the VOD preview delta is measured from
                // where the drag began.
                seekStartMs = boundPlayer?.currentPosition ?: 0L
                onSeekPressStarted()
                // show() runs before applySeekUiOnly(true). Because userSeeking is already true,
                // show() does not restore the full control set first.
                if (!isVisible) show(R.id.fork_exo_timeline)
                applySeekUiOnly(true)
                cancelAutoHide()
            }

            // Releasing keeps timelinePreviewFraction, so update() keeps showing the chosen spot
            // until the host applies the seek and calls clearTimelinePreview. The host can read
            // the value through peekPendingSeekFraction.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                userSeeking = false
                if (seekBar != null && seekBar.max > 0) {
                    val fraction = seekBar.progress.toFloat() / seekBar.max
                    timelinePreviewFraction = fraction
                    syncPreviewAbsoluteSec(fraction)
                    renderTimelinePosition(boundPlayer)
                }
                rememberFocusControl(R.id.fork_exo_timeline)
                cancelAutoHide()
                onSeekApplyDeferred()
            }
        })
        // Focused and unfocused drawables are swapped on every focus change. Gaining focus also
        // records the timeline as the last focused control.
        timeline.setOnFocusChangeListener { _, hasFocus ->
            timeline.progressDrawable = timeline.context.getDrawable(
                if (hasFocus) R.drawable.fork_exo_timeline_progress_focus else R.drawable.fork_exo_timeline_progress
            )
            timeline.thumb = timeline.context.getDrawable(
                if (hasFocus) R.drawable.fork_exo_timeline_thumb_focus else R.drawable.fork_exo_timeline_thumb
            )
            if (hasFocus) rememberFocusControl(R.id.fork_exo_timeline)
        }
        // D-pad left and right scrub through startTimelineScrub instead of the seek bar's built-in
        // key steps. Returning false for other keys lets them move focus as usual.
        timeline.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT ->
                    handleTimelineScrubKeyEvent(event, forward = false)
                KeyEvent.KEYCODE_DPAD_RIGHT ->
                    handleTimelineScrubKeyEvent(event, forward = true)
                else -> false
            }
        }

        // The clock starts at once, and button click sounds are switched off for every view under
        // the panel root.
        applyPanelSpacing()
        applyWindowInsets()
        startClock()
        updatePlaylistButtons()
        disableSoundEffectsRecursive(panelRoot)
        // applyControlsMode is called directly because adjustControlsLayout re-applies the mode
        // only when the computed value differs from the stored one.
        controlsCompact = shouldUseCompactControls()
        applyControlsMode(controlsCompact)
        // Width changes re-check overlap; relayouts re-check the header title margin.
        controlsRow.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) adjustControlsLayout()
        }
        // Any relayout of the top-end bar or header may change how much room the title has, so the
        // title's end margin is worked out again.
        topEndBar.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateHeaderTextLayout()
        }
        header.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateHeaderTextLayout()
        }
    }

    // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
    val isVisible: Boolean
        get() = panelRoot.visibility == View.VISIBLE

    // Walks the whole subtree depth first, so buttons inside nested bars are covered too.
    private fun disableSoundEffectsRecursive(v: View) {
        v.isSoundEffectsEnabled = false
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                disableSoundEffectsRecursive(v.getChildAt(i))
            }
        }
    }

    // Ignored in IPTV mode so the channel lines keep the header. Title and badge are joined by two
    // spaces: "Film" and "HD" give "Film  HD". A blank result hides the title line, which can also
    // hide the header.
    fun setTitle(title: String?) {
        if (iptvMode) return
        val parts = ForkExoHtmlText.parseTitle(title)
        val main = if (parts.badge.isNullOrBlank()) parts.title else "${parts.title}  ${parts.badge}"
        titleView.text = main
        titleView.visibility = if (main.isBlank()) View.GONE else View.VISIBLE
        movTitleView.text = ""
        movBadgeView.visibility = View.GONE
        updateHeaderVisibility()
    }

    // Input that is null or only whitespace hides the scroll area. Anything else is rendered as
    // spanned HTML text. The meta block's visibility is then recomputed.
    fun setDescriptionHtml(html: String?) {
        val plain = html?.trim().orEmpty()
        if (plain.isBlank()) {
            descriptionView.text = ""
            descriptionScroll.visibility = View.GONE
        } else {
            descriptionScroll.visibility = View.VISIBLE
            descriptionView.text = ForkExoHtmlText.toSpanned(plain)
        }
        updatePanelMetaVisibility()
    }

    /** Блок метаданных — только если есть видимый контент. */
    private fun updatePanelMetaVisibility() {
        // Layouts without a meta block skip this. The block shows while any of its three children
        // is visible.
        val meta = panelMetaBlock ?: return
        val epgProgramVisible = epgProgramView?.visibility == View.VISIBLE
        val descriptionVisible = descriptionScroll.visibility == View.VISIBLE
        val epgNextVisible = epgNextView?.visibility == View.VISIBLE
        meta.visibility = if (epgProgramVisible || descriptionVisible || epgNextVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    // Leaving IPTV clears the EPG, archive session and start time, so later VOD rendering cannot
    // take the IPTV branches of the timeline code. Entering only hides the normal header; the
    // content arrives later through setIptvPresentation.
    fun setIptvMode(active: Boolean) {
        iptvMode = active
        if (!active) {
            iptvLiveEpg = null
            iptvEpgStartSec = 0L
            iptvArchiveSession = null
            iptvHasContent = false
            iptvBar.visibility = View.GONE
            headerMain.visibility = View.VISIBLE
            epgProgramView?.visibility = View.GONE
            epgNextView?.visibility = View.GONE
            updatePanelMetaVisibility()
        } else {
            headerMain.visibility = View.GONE
        }
        updateHeaderVisibility()
    }

    /** Данные таймлайна IPTV: EPG, сессия архива и начало передачи. */
    internal fun setIptvTimeline(
        liveEpg: ForkExoIptv.EpgNow?,
        archiveSession: ForkExoIptv.Session?,
        epgStartSec: Long = 0L
    ) {
        // A negative start is clamped to 0, which applyTimelineFraction treats as an unknown
        // start. It then shows elapsed and total time instead of clock times.
        iptvLiveEpg = liveEpg
        iptvArchiveSession = archiveSession
        iptvEpgStartSec = epgStartSec.coerceAtLeast(0L)
    }

    // Fills the three IPTV lines. The resolution badge shows only when non-blank.
    internal fun setIptvPresentation(lines: ForkExoIptv.IptvLines) {
        iptvLine1ChannelView.text = lines.line1Channel
        val res = lines.line1Resolution
        if (!res.isNullOrBlank()) {
            iptvResolutionView.text = res
            iptvResolutionView.visibility = View.VISIBLE
        } else {
            iptvResolutionView.visibility = View.GONE
        }

        // Prefix and detail share one line with separate colour spans. The prefix gets a fixed
        // accent colour and the detail white. A space is added only when both are present, so
        // "Now" and "News" give "Now News", and "News" alone gives "News".
        val prefix = lines.line2Prefix.trim()
        val detail = lines.line2Detail?.trim().orEmpty()
        if (prefix.isBlank() && detail.isBlank()) {
            iptvLine2CurrentView.text = ""
            iptvLine2CurrentView.visibility = View.GONE
        } else {
            iptvLine2CurrentView.text = android.text.SpannableStringBuilder().apply {
                if (prefix.isNotBlank()) {
                    append(prefix)
                    setSpan(
                        android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#FFEB3B")),
                        0,
                        length,
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                if (detail.isNotBlank()) {
                    if (isNotEmpty()) append(' ')
                    val start = length
                    append(detail)
                    setSpan(
                        android.text.style.ForegroundColorSpan(android.graphics.Color.WHITE),
                        start,
                        length,
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            iptvLine2CurrentView.visibility = View.VISIBLE
        }

        val next = lines.line3Next?.trim().orEmpty()
        iptvLine3NextView.text = next
        iptvLine3NextView.setTextColor(android.graphics.Color.parseColor("#DDDDDD"))
        iptvLine3NextView.visibility = if (next.isBlank()) View.GONE else View.VISIBLE

        // Any non-blank line counts as content. updateHeaderVisibility uses this flag to show the
        // IPTV bar instead of the normal header.
        iptvHasContent = lines.line1Channel.isNotBlank() || prefix.isNotBlank() ||
            detail.isNotBlank() || next.isNotBlank()

        // The EPG and description views are emptied as well as hidden. That way a later
        // applySeekUiOnly(false), which restores them from their text, keeps them hidden.
        headerMain.visibility = View.GONE
        epgProgramView?.text = ""
        epgProgramView?.visibility = View.GONE
        epgNextView?.text = ""
        epgNextView?.visibility = View.GONE
        descriptionView.text = ""
        descriptionScroll.visibility = View.GONE
        updatePanelMetaVisibility()
        updateHeaderVisibility()
    }

    fun setInfoRight(text: String?) {
        val value = text?.trim().orEmpty()
        infoRightView.text = value
        infoRightView.isVisible = value.isNotBlank()
    }

    // A non-blank key also makes updateQuality keep this label instead of the one built from the
    // player's tracks.
    fun setStreamQualityKey(key: String?) {
        streamQualityKey = key
        btnQuality.text = ForkExoStreamQuality.buttonLabel(key)
    }

    // Prev and next stay visible but are disabled and dimmed when there is no neighbouring item.
    // The row layout is then checked again for overlap.
    fun setPlaylistNavigation(hasPlaylist: Boolean, hasPrev: Boolean, hasNext: Boolean) {
        this.hasPlaylist = hasPlaylist
        this.hasPrevItem = hasPrev
        this.hasNextItem = hasNext
        updatePlaylistButtons()
        adjustControlsLayout()
    }

    // Showing or hiding the playlist button changes the width of the right bar, so overlap of the
    // centre controls is checked again.
    fun setPlaylistButtonVisible(visible: Boolean) {
        hasPlaylistButton = visible
        btnPlaylist.visibility = if (visible) View.VISIBLE else View.GONE
        adjustControlsLayout()
    }

    // Stores the flags and applies them. The quality button also needs the full (non-compact) row
    // to appear.
    fun updateOptionalButtons(
        audioVisible: Boolean,
        subsVisible: Boolean,
        extSubsVisible: Boolean,
        qualityVisible: Boolean
    ) {
        audioButtonEnabled = audioVisible
        subsButtonEnabled = subsVisible
        extSubsButtonEnabled = extSubsVisible
        qualityButtonEnabled = qualityVisible
        applyOptionalButtonVisibility()
    }

    // A paused player keeps the panel up by cancelling the hide timer. Resuming starts the timer
    // only if the panel is showing.
    fun setPaused(paused: Boolean) {
        isPaused = paused
        if (isPaused) {
            cancelAutoHide()
        } else if (isVisible) {
            scheduleAutoHide()
        }
    }

    /** Привязка плеера: состояние кнопок и разрешение сразу, без ожидания update(). */
    fun bindPlayer(player: ExoPlayer?) {
        // Keeps the player for paths that get no player argument, such as drag, scrub, rewind
        // preview and the icon lock. It also redraws the icon, quality label and video size at
        // once.
        boundPlayer = player
        syncPlayPauseState(player)
        updateQuality(player)
        updateResolution(player)
    }

    // The icon, quality label and video size are refreshed on every call. The timeline is left
    // alone during a drag or scrub, is redrawn from the preview while one exists, and otherwise
    // follows playback.
    fun update(player: ExoPlayer?) {
        player ?: return
        syncPlayPauseState(player)
        updateQuality(player)
        updateResolution(player)
        if (userSeeking) return
        if (timelinePreviewFraction != null || rewindPreviewMs != null) {
            renderTimelinePosition(player)
            return
        }
        renderTimelinePlayback(player)
    }

    // In archive playback the fraction and clock times come from the session. On a live EPG
    // channel the fraction is progressPercent / 100, so 37 gives 0.37. For VOD it is position /
    // duration, so 90 000 of 3 600 000 ms gives 0.025, which is progress 25. With an unknown
    // duration the bar rests at 0 and the end label shows dashes.
    private fun renderTimelinePlayback(player: ExoPlayer) {
        val durationMs = player.duration
        val positionMs = player.currentPosition
        if (iptvMode) {
            val session = iptvArchiveSession
            if (session != null && session.archiveMode) {
                // nowSec is wall-clock epoch seconds. liveSec is the player's position in whole
                // seconds, with negative positions treated as 0.
                val nowSec = System.currentTimeMillis() / 1000L
                val liveSec = positionMs.coerceAtLeast(0L) / 1000L
                val fraction = ForkExoIptv.archiveTimelineFraction(session, nowSec, liveSec)
                applyTimelineFraction(
                    fraction = fraction,
                    nowSec = nowSec,
                    archiveSession = session,
                    absoluteSec = ForkExoIptv.archiveAbsoluteSec(session, liveSec)
                )
                return
            }
            iptvLiveEpg?.let { epg ->
                applyTimelineFraction(
                    fraction = (epg.progressPercent / 100f).coerceIn(0f, 1f),
                    epg = epg
                )
                return
            }
        }
        // C.TIME_UNSET marks a duration the player does not know yet, such as some live streams.
        if (durationMs != C.TIME_UNSET && durationMs > 0) {
            applyTimelineFraction(
                fraction = (positionMs.toFloat() / durationMs).coerceIn(0f, 1f),
                durationMs = durationMs,
                positionMs = positionMs
            )
        } else {
            timeline.max = 1000
            timeline.progress = 0
            timeNow.text = positionMs.formatMs()
            timeEnd.text = "--:--"
        }
    }

    /** Таймлайн в режиме предпросмотра: архив — по абсолютному времени, VOD — по мс. */
    private fun renderTimelinePosition(player: ExoPlayer?) {
        val fraction = timelinePreviewFraction
            ?: rewindPreviewMs?.let { rewindMs ->
                player ?: return
                val durationMs = player.duration
                if (durationMs == C.TIME_UNSET || durationMs <= 0) return
                (rewindMs.toFloat() / durationMs).coerceIn(0f, 1f)
            } ?: return

        val nowSec = System.currentTimeMillis() / 1000L
        val archiveSession = iptvArchiveSession
        val absoluteSec = previewAbsoluteSec
        // An absolute time worked out earlier (drag, scrub or archive rewind) wins, so both labels
        // show clock times.
        if (absoluteSec != null) {
            applyTimelineFraction(
                fraction = fraction,
                nowSec = nowSec,
                archiveSession = archiveSession,
                absoluteSec = absoluteSec
            )
            return
        }

        // In archive playback without a stored absolute time, the clock time is derived from the
        // rewind position or, failing that, the player position.
        if (iptvMode && archiveSession != null && archiveSession.archiveMode) {
            val liveSec = (rewindPreviewMs ?: player?.currentPosition ?: 0L) / 1000L
            val absoluteNow = ForkExoIptv.archiveAbsoluteSec(archiveSession, liveSec)
            applyTimelineFraction(
                fraction = fraction,
                nowSec = nowSec,
                archiveSession = archiveSession,
                absoluteSec = absoluteNow
            )
            return
        }

        // For VOD, positionMs is the rewind preview when there is one, or else the player's
        // current position.
        val durationMs = player?.duration?.takeIf { it != C.TIME_UNSET && it > 0 }
        val positionMs = rewindPreviewMs ?: player?.currentPosition
        applyTimelineFraction(
            fraction = fraction,
            durationMs = durationMs,
            positionMs = positionMs
        )
    }

    // Maps any fraction onto a fixed 0..1000 progress range; 0.4567 becomes 456. The first
    // matching branch below sets the labels. When none matches, for example no duration and no
    // IPTV data, the labels keep their old text.
    private fun applyTimelineFraction(
        fraction: Float,
        nowSec: Long = System.currentTimeMillis() / 1000L,
        archiveSession: ForkExoIptv.Session? = iptvArchiveSession,
        absoluteSec: Long? = null,
        epg: ForkExoIptv.EpgNow? = null,
        durationMs: Long? = null,
        positionMs: Long? = null
    ) {
        val clamped = fraction.coerceIn(0f, 1f)
        timeline.max = 1000
        timeline.progress = (clamped * 1000).toInt().coerceIn(0, 1000)

        when {
            // A known absolute time with a session gives clock labels. The end label is the
            // current time, because the archive window ends now.
            absoluteSec != null && archiveSession != null -> {
                timeNow.text = ForkExoIptv.formatArchiveClock(absoluteSec)
                timeEnd.text = ForkExoIptv.formatArchiveClock(nowSec)
            }
            // The clock time is spread across the archive window, which is at least 1 s long. With
            // windowStart = now − 7200 and fraction 0.5, the label shows now − 3600.
            archiveSession != null && archiveSession.archiveMode -> {
                val windowStart = archiveSession.archiveWindowStartSec(nowSec)
                val absolute = windowStart + ((nowSec - windowStart).coerceAtLeast(1L) * clamped).toLong()
                timeNow.text = ForkExoIptv.formatArchiveClock(absolute)
                timeEnd.text = ForkExoIptv.formatArchiveClock(nowSec)
            }
            // With a known programme start the labels show its start and end as clock times.
            // Otherwise they show elapsed and total duration, converted from seconds to
            // milliseconds for formatting.
            epg != null -> {
                val startSec = iptvEpgStartSec
                if (startSec > 0L && epg.totalTimeSec > 0) {
                    timeNow.text = ForkExoWidgetsTime.formatEpochClock(startSec)
                    timeEnd.text = ForkExoWidgetsTime.formatEpochClock(startSec + epg.totalTimeSec)
                } else {
                    timeNow.text = (epg.curTimeSec * 1000L).formatMs()
                    timeEnd.text = (epg.totalTimeSec * 1000L).formatMs()
                }
            }
            durationMs != null && positionMs != null -> {
                timeNow.text = positionMs.formatMs()
                timeEnd.text = durationMs.formatMs()
            }
            // Position is derived from the fraction: 0.25 of 3 600 000 ms shows 900 000 ms.
            durationMs != null -> {
                val previewPos = (durationMs * clamped).toLong()
                timeNow.text = previewPos.formatMs()
                timeEnd.text = durationMs.formatMs()
            }
        }
    }

    // isPaused follows the icon, including a locked icon. A null player counts as not paused.
    fun syncPlayPauseState(player: ExoPlayer?) {
        val showPause = shouldShowPauseIcon(player)
        isPaused = player != null && !showPause
        updatePlayPauseIcon(player)
    }

    fun updatePlayPauseIcon(player: ExoPlayer?) {
        btnPlay.setImageResource(
            if (shouldShowPauseIcon(player)) R.drawable.ic_fork_exo_pause
            else R.drawable.ic_fork_exo_play
        )
    }

    // Captures the current state only on the first call. Repeated locks keep the first value until
    // unlockPlayPauseIcon, which clearTimelinePreview calls.
    fun lockPlayPauseIcon() {
        if (playPauseIconLocked == null) {
            playPauseIconLocked = shouldShowPauseIconUnlocked(boundPlayer)
        }
        updatePlayPauseIcon(boundPlayer)
    }

    fun unlockPlayPauseIcon() {
        playPauseIconLocked = null
    }

    private fun shouldShowPauseIcon(player: ExoPlayer?): Boolean {
        playPauseIconLocked?.let { return it }
        return shouldShowPauseIconUnlocked(player)
    }

    // The pause icon shows only when the player wants to play and is buffering or ready. Idle and
    // ended show the play icon, as does a paused player.
    private fun shouldShowPauseIconUnlocked(player: ExoPlayer?): Boolean {
        player ?: return false
        if (!player.playWhenReady) return false
        val state = player.playbackState
        return state == Player.STATE_BUFFERING || state == Player.STATE_READY
    }

    // The quality label comes from the stored stream key, or otherwise from ForkExoLabels reading
    // the player.
    fun updateQuality(player: ExoPlayer?) {
        val stored = streamQualityKey
        // A stored stream key wins over the label derived from the player tracks.
        if (!stored.isNullOrBlank()) {
            btnQuality.text = ForkExoStreamQuality.buttonLabel(stored)
            return
        }
        btnQuality.text = ForkExoLabels.qualityFromPlayer(root.context, player)
    }

    fun setTorrentMonitoring(active: Boolean) {
        torrentInfoActive = active
        if (!active) clearTorrentInfo()
        updateHeaderVisibility()
    }

    // Any incoming info turns monitoring on and shows the statistics, speed and cache dots. This
    // may make the header appear even without a title.
    fun updateTorrentInfo(info: ForkExoTorrentMonitor.Info) {
        torrentInfoActive = true
        statView.text = info.statText
        statView.visibility = View.VISIBLE
        speedInfoView.text = info.speedText
        speedInfoView.visibility = View.VISIBLE
        renderCacheDots(info.dotDrawables)
        piecesContainer.visibility = View.VISIBLE
        infoValues.visibility = View.VISIBLE
        updateHeaderVisibility()
    }

    // The dot views are removed rather than just hidden, so the next render starts from an empty
    // container.
    private fun clearTorrentInfo() {
        statView.text = ""
        statView.visibility = View.GONE
        speedInfoView.text = ""
        speedInfoView.visibility = View.GONE
        piecesContainer.removeAllViews()
        piecesContainer.visibility = View.GONE
    }

    // Shows the selected video track's size, for example "1920x1080". A missing player, a missing
    // track or a zero dimension hides the label.
    private fun updateResolution(player: ExoPlayer?) {
        val format = player?.let { selectedVideoFormat(it) }
        val width = format?.width ?: 0
        val height = format?.height ?: 0
        if (width > 0 && height > 0) {
            resolutionView.text = "${width}x${height}"
            resolutionView.visibility = View.VISIBLE
        } else {
            resolutionView.text = ""
            resolutionView.visibility = View.GONE
        }
        updateHeaderVisibility()
    }

    // Rebuilds the row on each call: one 8 dp square per drawable id, with a 4 dp gap before every
    // dot but the first. At density 2.0 that is 16 px dots with 8 px gaps.
    private fun renderCacheDots(drawables: IntArray) {
        piecesContainer.removeAllViews()
        val gapPx = (4 * piecesContainer.resources.displayMetrics.density).toInt()
        drawables.forEachIndexed { index, res ->
            val view = View(piecesContainer.context)
            view.setBackgroundResource(res)
            val size = (8 * view.resources.displayMetrics.density).toInt()
            val params = LinearLayout.LayoutParams(size, size)
            if (index > 0) params.marginStart = gapPx
            view.layoutParams = params
            piecesContainer.addView(view)
        }
    }

    /** Предпросмотр позиции при удержании rewind на таймлайне. */
    fun setRewindPreview(positionMs: Long?, compactUi: Boolean = true) {
        if (positionMs == null) {
            clearTimelinePreview()
            return
        }
        rewindPreviewMs = positionMs
        // rewindPreviewMs is set before show(), so show() keeps the seek-only view instead of
        // restoring the full controls.
        if (!isVisible) show()
        if (compactUi) applySeekUiOnly(true)
        cancelAutoHide()
        val player = boundPlayer
        val nowSec = System.currentTimeMillis() / 1000L
        val archiveSession = iptvArchiveSession
        val fraction = when {
            iptvMode && archiveSession != null && archiveSession.archiveMode -> {
                val liveSec = positionMs / 1000L
                previewAbsoluteSec = ForkExoIptv.archiveAbsoluteSec(archiveSession, liveSec)
                ForkExoIptv.archiveTimelineFraction(archiveSession, nowSec, liveSec)
            }
            player != null -> {
                previewAbsoluteSec = null
                val durationMs = player.duration
                if (durationMs != C.TIME_UNSET && durationMs > 0) {
                    (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
                } else {
                    null
                }
            }
            else -> null
        }
        timelinePreviewFraction = fraction
        renderTimelinePosition(player)
    }

    /** IPTV архив: предпросмотр на таймлайне по абсолютному времени. */
    fun setIptvLiveRewindPreview(rewindSec: Long, compactUi: Boolean = true) {
        val session = iptvArchiveSession ?: return
        val nowSec = System.currentTimeMillis() / 1000L
        val windowStart = session.archiveWindowStartSec(nowSec)
        val windowLen = (nowSec - windowStart).coerceAtLeast(1L)
        val targetAbsoluteSec = (nowSec - rewindSec).coerceIn(windowStart, nowSec)
        val fraction = ((targetAbsoluteSec - windowStart).toFloat() / windowLen).coerceIn(0f, 1f)
        timelinePreviewFraction = fraction
        previewAbsoluteSec = targetAbsoluteSec
        // rewindPreviewMs is cleared, so a show() here may leave the seek-only view. The
        // applySeekUiOnly(true) that follows puts it back when compactUi is set.
        rewindPreviewMs = null
        if (!isVisible) show()
        if (compactUi) applySeekUiOnly(true)
        cancelAutoHide()
        renderTimelinePosition(boundPlayer)
    }

    // The three preview fields are cleared first. That lets resetSeekUiOnly pass its guard and
    // lets update() draw playback instead of the preview. The seek-only view stays while the user
    // is still dragging.
    fun clearTimelinePreview() {
        rewindPreviewMs = null
        timelinePreviewFraction = null
        previewAbsoluteSec = null
        unlockPlayPauseIcon()
        resetSeekUiOnly()
        update(boundPlayer)
    }

    /** Отложенная доля таймлайна для применения seek. */
    fun peekPendingSeekFraction(): Float? = timelinePreviewFraction

    /** Запуск scrub таймлайна с клавиатуры; KeyUp завершает scrub. */
    fun onTimelineScrubKeyDown(forward: Boolean) = startTimelineScrub(forward)

    // Ends only an active scrub, so a key-up without a matching key-down does nothing.
    fun onTimelineScrubKeyUp() = endTimelineScrub()

    // Leaves the seek-only view only when no drag, rewind preview or pending fraction remains.
    fun resetSeekUiOnly() {
        if (userSeeking || rewindPreviewMs != null || timelinePreviewFraction != null) return
        applySeekUiOnly(false)
    }

    // The timeline is not stored here, so buttons that open dialogs bring focus back to a button.
    // rememberInteractionFocus stores the timeline as well.
    fun rememberFocus() {
        rememberCurrentFocus(includeTimeline = false)
    }

    /** Запоминает фокус, включая таймлайн. */
    fun rememberInteractionFocus() {
        rememberCurrentFocus(includeTimeline = true)
    }

    // NO_ID is ignored so the stored control is never lost to an id-less view.
    fun rememberFocusControl(controlId: Int) {
        if (controlId != View.NO_ID) lastFocusedControlId = controlId
    }

    /** Последний фокус был на кнопке play/pause. */
    fun isPlayPauseLastFocused(): Boolean = lastFocusedControlId == R.id.fork_exo_btn_play

    // Views without an id cannot be found again later, so they get no listener.
    private fun attachFocusMemory(view: View) {
        if (view.id == View.NO_ID) return
        view.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) rememberFocusControl(view.id)
        }
    }

    // Reads focus only inside the panel. A focused view outside it, or nothing focused, leaves the
    // stored id as it was.
    private fun rememberCurrentFocus(includeTimeline: Boolean) {
        val focused = panelRoot.findFocus() ?: return
        if (focused.id == View.NO_ID) return
        if (focused.id == R.id.fork_exo_timeline && !includeTimeline) return
        rememberFocusControl(focused.id)
    }

    // Hiding keeps the timeline too, so the panel reopens on the seek bar if that was where the
    // user left off.
    private fun rememberFocusOnHide() {
        rememberCurrentFocus(includeTimeline = true)
    }

    fun restoreFocus() {
        restoreFocusTo(lastFocusedControlId)
    }

    // Falls back to play/pause when the stored view is missing, not visible or not focusable.
    // requestFocus is posted so it runs after the current pass of visibility changes has been
    // handled.
    fun restoreFocusTo(controlId: Int) {
        if (!isVisible) return
        if (controlId != View.NO_ID) lastFocusedControlId = controlId
        val target = panelRoot.findViewById<View>(lastFocusedControlId)
            ?.takeIf { it.visibility == View.VISIBLE && it.isFocusable }
            ?: btnPlay
        target.post { target.requestFocus() }
    }

    // The seek-only view is left only when no rewind preview or drag is running. Focus is
    // unblocked, the header and top-end bar are refreshed unless the trimmed view is active, and
    // the hide timer starts unless paused. Focus goes to the requested control or, with NO_ID,
    // back to the remembered one.
    fun show(focusControlId: Int = View.NO_ID) {
        if (rewindPreviewMs == null && !userSeeking) {
            applySeekUiOnly(false)
        }
        // Reverses the block that hide() sets, so D-pad focus can reach the buttons again.
        panelRoot.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        panelRoot.isVisible = true
        if (!seekUiOnly) {
            updateTopEndVisibility()
            updateHeaderVisibility()
        }
        onPanelVisibilityChanged(true)
        if (!isPaused) scheduleAutoHide()
        adjustControlsLayout()
        if (focusControlId != View.NO_ID) {
            lastFocusedControlId = focusControlId
        }
        if (focusControlId != View.NO_ID) {
            val target = panelRoot.findViewById<View>(focusControlId)
                ?.takeIf { it.visibility == View.VISIBLE && it.isFocusable }
                ?: btnPlay
            target.post {
                if (target.isFocusable) target.requestFocus()
            }
        } else {
            restoreFocus()
        }
    }

    // Focus is saved before it is cleared, or the saved control would be lost. Blocking
    // descendants keeps D-pad focus from landing on hidden buttons.
    fun hide() {
        rememberFocusOnHide()
        panelRoot.findFocus()?.clearFocus()
        panelRoot.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        panelRoot.isVisible = false
        header.isVisible = false
        topEndBar.isVisible = false
        onPanelVisibilityChanged(false)
        cancelAutoHide()
    }

    /** Меньше 30 секунд скрывает кнопку восстановления позиции. */
    fun setRestoreTime(timeSec: Long) {
        if (timeSec < 30) {
            hideRestoreButton()
            return
        }
        btnRestore.text = btnRestore.context.getString(R.string.fork_exo_restore, (timeSec * 1000L).formatMs())
        btnRestore.isVisible = true
        positionEpisodeButtons(controlsCompact)
    }

    fun hideRestoreButton() {
        btnRestore.isVisible = false
        positionEpisodeButtons(controlsCompact)
    }

    // Opens or closes the panel depending on whether panelRoot is visible now.
    fun toggle() {
        if (isVisible) hide() else show()
    }

    // A paused player normally keeps the panel open. The seek-only view still hides, so a preview
    // does not stay on screen forever. The old timer is cancelled first so only one hide is
    // pending, with the delay read from preferences on each call.
    fun scheduleAutoHide() {
        if (isPaused && !seekUiOnly) return
        cancelAutoHide()
        hideRunnable = Runnable { hide() }
        handler.postDelayed(hideRunnable!!, ForkExoPlayerPrefs.getPanelHideMs(root.context))
    }

    fun cancelAutoHide() {
        hideRunnable?.let { handler.removeCallbacks(it) }
        hideRunnable = null
    }

    // Moves focus within a left, centre and right group, which follow the on-screen order. Empty
    // left or centre groups are skipped; the right group always holds at least aspect, volume,
    // settings and fullscreen. At a group's edge focus jumps to the next group's near end, and at
    // the outer ends it stays put. With nothing in a group focused, play/pause takes focus. The
    // timeline is skipped because its own keys scrub.
    fun focusHorizontal(delta: Int) {
        if (!isVisible) return
        if (timeline.isFocused) return
        val groups = listOfNotNull(
            leftGroup().takeIf { it.isNotEmpty() },
            centerGroup().takeIf { it.isNotEmpty() },
            rightGroup()
        )
        var groupIndex = groups.indexOfFirst { group -> group.any { it.isFocused } }
        if (groupIndex < 0) {
            btnPlay.requestFocus()
            return
        }
        val group = groups[groupIndex]
        var index = group.indexOfFirst { it.isFocused }.coerceAtLeast(0)
        if (delta < 0) {
            if (index > 0) {
                index--
                group[index].requestFocus()
            } else if (groupIndex > 0) {
                groupIndex--
                groups[groupIndex].last().requestFocus()
            } else {
                group.first().requestFocus()
            }
        } else {
            if (index < group.lastIndex) {
                index++
                group[index].requestFocus()
            } else if (groupIndex < groups.lastIndex) {
                groupIndex++
                groups[groupIndex].first().requestFocus()
            } else {
                group.last().requestFocus()
            }
        }
        rememberFocus()
    }

    // Acts on the focused view for an OK press. Rewind buttons get an instant press and release,
    // so one press is one step. The timeline returns false so the caller can handle the key, and
    // true means the press was used.
    fun activateFocused(): Boolean {
        val focused = root.findFocus() ?: return false
        if (focused.id == R.id.fork_exo_timeline) return false
        when (focused.id) {
            R.id.fork_exo_btn_rprev -> {
                onRewindPressed(false)
                onRewindReleased()
            }
            R.id.fork_exo_btn_rnext -> {
                onRewindPressed(true)
                onRewindReleased()
            }
            else -> focused.performClick()
        }
        return true
    }

    // Touch: DOWN starts and UP or CANCEL ends a hold. Both are consumed, so no click fires. Keys:
    // only centre and enter keys are handled here, and others fall through to normal focus
    // movement.
    private fun setupRewindButton(button: ImageButton, forward: Boolean) {
        button.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    onRewindPressed(forward)
                    true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    onRewindReleased()
                    true
                }
                else -> false
            }
        }
        button.setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER &&
                keyCode != KeyEvent.KEYCODE_ENTER &&
                keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER
            ) {
                return@setOnKeyListener false
            }
            handleRewindKeyEvent(event, forward)
        }
    }

    /** Пульт: нажатие и отпускание кнопки rewind. */
    private fun handleRewindKeyEvent(event: KeyEvent, forward: Boolean): Boolean {
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                if (event.repeatCount == 0) onRewindPressed(forward)
                return true
            }
            KeyEvent.ACTION_UP -> {
                onRewindReleased()
                return true
            }
            else -> return false
        }
    }

    // Same press and release pattern as the rewind keys, for the timeline scrub.
    private fun handleTimelineScrubKeyEvent(event: KeyEvent, forward: Boolean): Boolean {
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                if (event.repeatCount == 0) startTimelineScrub(forward)
                return true
            }
            KeyEvent.ACTION_UP -> {
                endTimelineScrub()
                return true
            }
            else -> return false
        }
    }

    // Starting again while active does nothing, so key auto-repeat cannot restart the tick count.
    // The first step (tick 0) is applied at once, and the runnable then adds ticks 1, 2 and so on.
    // removeCallbacks makes sure only one repeat loop exists.
    private fun startTimelineScrub(forward: Boolean) {
        if (timelineScrubActive) return
        onSeekPressStarted()
        timelineScrubActive = true
        timelineScrubForward = forward
        timelineScrubTickIndex = 0
        userSeeking = true
        seekStartMs = boundPlayer?.currentPosition ?: 0L
        // The fraction maths needs a positive max. The current progress seeds the preview when no
        // preview exists yet; live on an archive-capable channel the seed is now, the end of the
        // archive window the steps move on.
        if (timeline.max <= 0) timeline.max = 1000
        if (timelinePreviewFraction == null) {
            val max = timeline.max.coerceAtLeast(1)
            val session = iptvArchiveSession
            // Live on a channel that can use its archive: the scrub starts at the right end of the
            // window, because that is where live playback sits.
            val liveArchive = iptvMode && session != null && session.canArchive && !session.archiveMode
            timelinePreviewFraction = if (liveArchive) 1f else timeline.progress.toFloat() / max
        }
        cancelAutoHide()
        applySeekUiOnly(true)
        nudgeTimelineProgress(forward, ForkExoRewindSteps.stepSecForTick(0))
        handler.removeCallbacks(timelineScrubRunnable)
        handler.postDelayed(timelineScrubRunnable, ForkExoRewindSteps.HOLD_INTERVAL_MS)
    }

    // The preview fraction is kept for the host to commit through onSeekApplyDeferred. Focus is
    // put back on the timeline after posting, and the hide timer stays cancelled so the preview
    // stays visible.
    private fun endTimelineScrub() {
        if (!timelineScrubActive) return
        timelineScrubActive = false
        handler.removeCallbacks(timelineScrubRunnable)
        userSeeking = false
        rememberFocusControl(R.id.fork_exo_timeline)
        timeline.post { timeline.requestFocus() }
        cancelAutoHide()
        onSeekApplyDeferred()
    }

    // Adds a signed step to the current fraction, clamped to 0..1. For VOD, a 10 s step on a 600
    // 000 ms title is 0.0167, moving 0.5 to 0.5167. A delta of zero, such as with an unknown
    // duration, changes nothing and sends no preview.
    private fun nudgeTimelineProgress(forward: Boolean, stepSec: Long) {
        val max = timeline.max.coerceAtLeast(1)
        val current = timelinePreviewFraction
            ?: (timeline.progress.toFloat() / max)
        val fractionDelta = scrubFractionDelta(forward, stepSec)
        if (fractionDelta == 0f) return
        val next = (current + fractionDelta).coerceIn(0f, 1f)
        timelinePreviewFraction = next
        syncPreviewAbsoluteSec(next)
        renderTimelinePosition(boundPlayer)
        val (targetMs, deltaMs) = previewForTimelineFraction(next)
        onSeekPreview(targetMs, deltaMs)
    }

    // Keeps the absolute clock time in step with the fraction on IPTV channels with an archive.
    // Any other case clears it so VOD drawing is used.
    private fun syncPreviewAbsoluteSec(fraction: Float) {
        val session = iptvArchiveSession ?: run {
            previewAbsoluteSec = null
            return
        }
        if (iptvMode && (session.canArchive || session.archiveMode)) {
            val nowSec = System.currentTimeMillis() / 1000L
            previewAbsoluteSec = ForkExoIptv.archiveUtcFromFraction(session, nowSec, fraction)
        } else {
            previewAbsoluteSec = null
        }
    }

    // Turns a step in seconds into a fraction of whatever the timeline spans. For an archive that
    // is the window in seconds, so 30 s over a 7200 s window is 0.00417. For live EPG it is the
    // programme length. For VOD it is the duration in milliseconds. No player or no known duration
    // gives 0.
    private fun scrubFractionDelta(forward: Boolean, stepSec: Long): Float {
        val signed = if (forward) stepSec else -stepSec
        if (iptvMode) {
            val session = iptvArchiveSession
            val nowSec = System.currentTimeMillis() / 1000L
            if (session != null && (session.archiveMode || session.canArchive)) {
                val windowLen = nowSec - session.archiveWindowStartSec(nowSec)
                return signed.toFloat() / windowLen.coerceAtLeast(1L)
            }
            iptvLiveEpg?.let { epg ->
                return signed.toFloat() / epg.totalTimeSec.coerceAtLeast(1)
            }
        }
        val player = boundPlayer ?: return 0f
        val durationMs = player.duration
        if (durationMs == C.TIME_UNSET || durationMs <= 0) return 0f
        return (signed * 1000f) / durationMs
    }

    /**
     * @return пара (targetMs, deltaMs) для предпросмотра:
     *   - архив: абсолютное время в мс и сдвиг от текущей позиции (или от «сейчас») в мс
     *   - VOD: позиция в мс и сдвиг в мс от seekStartMs
     */
    private fun previewForTimelineFraction(fraction: Float): Pair<Long, Long> {
        val player = boundPlayer
        val clamped = fraction.coerceIn(0f, 1f)
        val session = iptvArchiveSession
        if (iptvMode && session != null && (session.archiveMode || session.canArchive)) {
            val nowSec = System.currentTimeMillis() / 1000L
            val absoluteSec = ForkExoIptv.archiveUtcFromFraction(session, nowSec, clamped)
            val startSec = if (session.archiveMode) {
                ForkExoIptv.archiveAbsoluteSec(session, (player?.currentPosition ?: 0L) / 1000L)
            } else {
                nowSec
            }
            val atMs = absoluteSec * 1000L
            val deltaMs = (absoluteSec - startSec) * 1000L
            return atMs to deltaMs
        }
        if (player != null) {
            val durationMs = player.duration
            if (durationMs != C.TIME_UNSET && durationMs > 0) {
                val atMs = (durationMs * clamped).toLong()
                return atMs to (atMs - seekStartMs)
            }
        }
        return 0L to 0L
    }

    // Timeline: down goes to play and up to close. Close: down goes to the timeline. No grouped
    // button focused: down goes to play, up to the timeline. A grouped button: up goes to the
    // timeline and down stays.
    fun moveFocusVertical(down: Boolean) {
        if (!isVisible) return
        when {
            timeline.isFocused -> {
                if (down) btnPlay.requestFocus() else btnClose.requestFocus()
            }
            btnClose.isFocused -> {
                if (down) timeline.requestFocus()
            }
            (leftGroup().none { it.isFocused } &&
                centerGroup().none { it.isFocused } &&
                rightGroup().none { it.isFocused }) -> {
                if (down) btnPlay.requestFocus() else timeline.requestFocus()
            }
            else -> {
                if (!down) timeline.requestFocus()
            }
        }
        rememberFocus()
    }

    // Does nothing while hidden, so focus never lands on an invisible button.
    fun focusCloseButton() {
        if (!isVisible) return
        btnClose.requestFocus()
        rememberFocusControl(R.id.fork_exo_btn_close)
    }
    // Removes the clock loop and the pending hide, so the handler drops those runnables.
    fun release() {
        clockRunnable?.let { handler.removeCallbacks(it) }
        cancelAutoHide()
    }

    // Both episode buttons always stay in the layout. Having no neighbour only disables a button
    // and dims it to 0.35 alpha.
    private fun updatePlaylistButtons() {
        btnPrev.isVisible = true
        btnNext.isVisible = true
        leftBar.isVisible = true
        btnPrev.isEnabled = hasPrevItem
        btnNext.isEnabled = hasNextItem
        btnPrev.alpha = if (hasPrevItem) 1f else 0.35f
        btnNext.alpha = if (hasNextItem) 1f else 0.35f
    }

    /** Узкий экран телефона — компактный ряд кнопок. */
    private fun shouldUseCompactControls(): Boolean {
        val config = panelRoot.resources.configuration
        if (config.smallestScreenWidthDp >= 600) return false
        return config.screenWidthDp < 480
    }

    /** Телефон (smallestWidth < 600 dp) с широким экраном. */
    private fun isWidePhoneLandscape(): Boolean {
        val res = panelRoot.resources
        val smallestdp = res.configuration.smallestScreenWidthDp
        return smallestdp < 600 && !shouldUseCompactControls()
    }

    // On wide phones it uses tighter fixed dp spacing and larger time text. Otherwise it restores
    // the baselines taken at construction. At density 2.75, 6 dp of bottom padding is 16 px.
    // Insets are requested again because the listener adds the system inset to the new padding.
    private fun applyPanelSpacing() {
        val wideLandscape = isWidePhoneLandscape()
        val density = panelRoot.resources.displayMetrics.density
        effectivePanelPaddingBottom = if (wideLandscape) {
            (6 * density).toInt()
        } else {
            basePanelPaddingBottom
        }
        controlsRowMarginParams.topMargin = if (wideLandscape) {
            (4 * density).toInt()
        } else {
            baseControlsMarginTop
        }
        controlsRowMarginParams.bottomMargin = if (wideLandscape) {
            (2 * density).toInt()
        } else {
            baseControlsMarginBottom
        }
        controlsRow.layoutParams = controlsRowMarginParams

        timeRowMarginParams.topMargin = if (wideLandscape) {
            (2 * density).toInt()
        } else {
            baseTimeRowMarginTop
        }
        timeRow.layoutParams = timeRowMarginParams
        val timeTextSp = baseTimeTextSp + if (wideLandscape) 3f else 0f
        timeNow.setTextSize(TypedValue.COMPLEX_UNIT_SP, timeTextSp)
        timeEnd.setTextSize(TypedValue.COMPLEX_UNIT_SP, timeTextSp)

        // Подъём ряда кнопок.
        controlsRow.translationY = if (wideLandscape) -12f * density else -6f * density

        applyPlayButtonSize()
        ViewCompat.requestApplyInsets(panelRoot)
    }

    // Compact hides the centre bar and both rewind buttons and moves play into the left bar. Full
    // shows them and puts play back in the centre, right after rewind-back, with 8 dp margins (14
    // dp on wide phones).
    private fun applyControlsMode(compact: Boolean) {
        val center = centerBar as ViewGroup
        if (compact) {
            center.isVisible = false
            btnRprev.isVisible = false
            btnRnext.isVisible = false
            positionEpisodeButtons(compact = true)
            applyPlayButtonSize()
            return
        }
        center.isVisible = true
        btnRprev.isVisible = true
        btnRnext.isVisible = true
        positionEpisodeButtons(compact = false)
        val buttonSpace = if (isWidePhoneLandscape()) 14f else 8f
        // If rewind-back is not in the centre bar, indexOfChild gives −1, so 0 is used and play
        // goes at index 1. The index is also capped at the child count.
        val rprevIndex = center.indexOfChild(btnRprev).takeIf { it >= 0 } ?: 0
        val playIndex = rprevIndex + 1
        moveToBar(center, btnPlay, playIndex.coerceAtMost(center.childCount), buttonSpace, buttonSpace)
        applyPlayButtonSize()
    }

    // The large size applies only to a full row on a wide phone: 65 dp with 11 × 1.3 = 14.3 dp
    // padding, against 50 dp and 11 dp otherwise. At density 2 that is 130 px with 28 px padding.
    private fun applyPlayButtonSize() {
        val wideLandscape = isWidePhoneLandscape() && !controlsCompact
        val density = panelRoot.resources.displayMetrics.density
        val sizePx = ((if (wideLandscape) 65f else 50f) * density).toInt()
        val paddingPx = ((if (wideLandscape) 11f * 1.3f else 11f) * density).toInt()
        btnPlay.layoutParams = btnPlay.layoutParams.also {
            it.width = sizePx
            it.height = sizePx
        }
        btnPlay.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
    }

    // Detaches the view from any parent, then adds it with fresh wrap-content params. This
    // replaces any earlier size, so applyPlayButtonSize must run again after play is moved.
    // Margins are given in dp and turned into pixels, and the index is clamped to the bar's child
    // count.
    private fun moveToBar(
        bar: ViewGroup,
        view: View,
        index: Int,
        startMarginDp: Float = 0f,
        endMarginDp: Float = 0f,
        clearStartMargin: Boolean = false
    ) {
        (view.parent as? ViewGroup)?.removeView(view)
        val density = bar.resources.displayMetrics.density
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        if (clearStartMargin) {
            params.marginStart = 0
        } else if (startMarginDp > 0f) {
            params.marginStart = (startMarginDp * density).toInt()
        }
        if (endMarginDp > 0f) {
            params.marginEnd = (endMarginDp * density).toInt()
        }
        bar.addView(view, index.coerceIn(0, bar.childCount), params)
    }

    // If the compact decision changed, the mode, playlist buttons and optional buttons are applied
    // again. applyOptionalButtonVisibility calls back here, but the flag is equal by then, so it
    // does not loop. In full mode it waits for a measured width, shows the rewind buttons, and
    // after the next layout hides them if the centre bar collides with a side bar.
    private fun adjustControlsLayout() {
        val compact = shouldUseCompactControls()
        if (compact != controlsCompact) {
            controlsCompact = compact
            applyControlsMode(compact)
            updatePlaylistButtons()
            applyOptionalButtonVisibility()
        }
        if (controlsCompact) return
        if (controlsRow.width <= 0) {
            controlsRow.post { adjustControlsLayout() }
            return
        }
        centerBar.isVisible = true
        btnRprev.isVisible = true
        btnRnext.isVisible = true
        controlsRow.requestLayout()
        controlsRow.post {
            if (!controlsOverlap()) return@post
            btnRprev.isVisible = false
            btnRnext.isVisible = false
        }
    }

    // A collision is a gap of less than 4 dp between the centre bar and a visible, measured side
    // bar. The edges used are each bar's own left and right.
    private fun controlsOverlap(): Boolean {
        if (controlsCompact) return false
        val gap = (4 * controlsRow.resources.displayMetrics.density).toInt()
        if (leftBar.isVisible && leftBar.width > 0 && centerBar.left < leftBar.right + gap) {
            return true
        }
        if (rightBar.isVisible && rightBar.width > 0 && centerBar.right + gap > rightBar.left) {
            return true
        }
        return false
    }

    // The left bar order is play, prev, next, restore in compact mode, and prev, next, restore in
    // the full row. Margins between them are 8 dp, or 10 dp on a wide phone in the full row.
    // Restore is moved only while visible.
    private fun positionEpisodeButtons(compact: Boolean) {
        val left = leftBar as ViewGroup
        val margin = if (!compact && isWidePhoneLandscape()) 10f else 8f
        if (compact) {
            moveToBar(left, btnPlay, 0, clearStartMargin = true)
            applyPlayButtonSize()
            moveToBar(left, btnPrev, left.indexOfChild(btnPlay) + 1, margin)
        } else {
            moveToBar(left, btnPrev, 0, clearStartMargin = true)
        }
        moveToBar(left, btnNext, left.indexOfChild(btnPrev) + 1, margin)
        if (btnRestore.isVisible) {
            moveToBar(left, btnRestore, left.indexOfChild(btnNext) + 1, margin)
        }
    }

    // The D-pad order of the left bar, matching positionEpisodeButtons.
    private fun leftGroup(): List<View> = buildList {
        if (controlsCompact) add(btnPlay)
        add(btnPrev)
        add(btnNext)
        if (btnRestore.isVisible) add(btnRestore)
    }

    // Empty in compact mode, where play lives in the left group instead.
    private fun centerGroup(): List<View> = buildList {
        if (!controlsCompact) {
            if (btnTstart.isVisible) add(btnTstart)
            if (btnRprev.isVisible) add(btnRprev)
            add(btnPlay)
            if (btnRnext.isVisible) add(btnRnext)
            if (btnTend.isVisible) add(btnTend)
        }
    }

    // Built from the same flags that set these buttons' visibility, so the D-pad order matches
    // what is on screen.
    private fun rightGroup(): List<View> = buildList {
        if (hasPlaylistButton) add(btnPlaylist)
        if (audioButtonEnabled) add(btnAudio)
        if (subsButtonEnabled) add(btnSubs)
        if (extSubsButtonEnabled) add(btnExtSubs)
        if (qualityButtonEnabled && !controlsCompact) add(btnQuality)
        add(btnAspect)
        add(btnVolume)
        add(btnSettings)
        add(btnFullscreen)
    }

    private fun visibleControlButtons(): List<View> = buildList {
        add(timeline)
        if (controlsCompact) {
            add(btnPlay)
            add(btnPrev)
            add(btnNext)
            if (btnRestore.isVisible) add(btnRestore)
        } else {
            add(btnPrev)
            add(btnNext)
            if (btnRestore.isVisible) add(btnRestore)
            if (btnTstart.isVisible) add(btnTstart)
            if (btnRprev.isVisible) add(btnRprev)
            add(btnPlay)
            if (btnRnext.isVisible) add(btnRnext)
            if (btnTend.isVisible) add(btnTend)
        }
        if (hasPlaylistButton) add(btnPlaylist)
        if (audioButtonEnabled) add(btnAudio)
        if (subsButtonEnabled) add(btnSubs)
        if (extSubsButtonEnabled) add(btnExtSubs)
        if (qualityButtonEnabled && !controlsCompact) add(btnQuality)
        add(btnAspect)
        add(btnVolume)
        add(btnSettings)
        add(btnFullscreen)
    }

    // The quality button also needs the full row. The layout is checked again because the right
    // bar's width changes.
    private fun applyOptionalButtonVisibility() {
        btnAudio.visibility = if (audioButtonEnabled) View.VISIBLE else View.GONE
        btnSubs.visibility = if (subsButtonEnabled) View.VISIBLE else View.GONE
        btnExtSubs.visibility = if (extSubsButtonEnabled) View.VISIBLE else View.GONE
        btnQuality.visibility = if (qualityButtonEnabled && !controlsCompact) View.VISIBLE else View.GONE
        adjustControlsLayout()
    }

    // The header shows only while the panel is visible and not trimmed. With IPTV content it holds
    // the IPTV bar. Otherwise it needs a title or torrent info, and the info block is shown only
    // when one of its parts is visible.
    private fun updateHeaderVisibility() {
        if (iptvMode && iptvHasContent) {
            header.isVisible = isVisible && !seekUiOnly
            iptvBar.isVisible = isVisible && !seekUiOnly
        } else {
            val hasTitle = !titleView.text.isNullOrBlank()
            val hasInfo = statView.isVisible || speedInfoView.isVisible || piecesContainer.isVisible
            infoValues.isVisible = hasInfo
            iptvBar.isVisible = false
            headerMain.isVisible = true
            header.isVisible = isVisible && !seekUiOnly && (hasTitle || hasInfo)
        }
        updateHeaderTextLayout()
    }

    // On wide phones the full bottom bar or cutout inset is added to the padding. Elsewhere only
    // half the bar inset is used, capped at 24 px, unless the cutout is larger: a 63 px bar gives
    // 31, capped to 24. The header and top-end bar are reset to their baselines on each pass, and
    // the insets are passed on unconsumed.
    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(panelRoot) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val wideLandscape = isWidePhoneLandscape()
            val bottomInset = if (wideLandscape) {
                maxOf(systemBars.bottom, cutout.bottom)
            } else {
                maxOf((systemBars.bottom * 0.5f).toInt().coerceAtMost(24), cutout.bottom)
            }
            v.updatePadding(bottom = effectivePanelPaddingBottom + bottomInset)
            // Заголовок и верхний правый блок сохраняют базовые отступы.
            header.updatePadding(
                top = baseHeaderPaddingTop,
                left = baseHeaderPaddingStart,
                right = baseHeaderPaddingEnd
            )
            (topEndBar.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                topMargin = baseTopEndMarginTop
                marginEnd = baseTopEndMarginEnd
                topEndBar.layoutParams = this
            }
            insets
        }
        ViewCompat.requestApplyInsets(panelRoot)
    }

    // The top-end bar follows the same rule as the header: visible panel and no seek-only view.
    private fun updateTopEndVisibility() {
        topEndBar.isVisible = isVisible && !seekUiOnly
        updateHeaderTextLayout()
    }

    /**
     * Длинное название не должно наезжать на верхний правый блок:
     * справа оставляем отступ под этот блок и зазор.
     */
    private fun updateHeaderTextLayout() {
        headerTextBlock.post {
            val lp = headerTextBlock.layoutParams as? LinearLayout.LayoutParams ?: return@post
            if (topEndBar.isVisible && topEndBar.width > 0 && header.width > 0) {
                val gap = header.resources.getDimensionPixelSize(R.dimen.fork_exo_header_top_end_gap)
                val topEndInPanel = topEndBar.left
                val contentRight = header.width - header.paddingEnd
                val reservedEnd = (gap + contentRight - topEndInPanel).coerceAtLeast(0)
                if (lp.marginEnd != reservedEnd) {
                    lp.marginEnd = reservedEnd
                    headerTextBlock.layoutParams = lp
                }
            } else if (lp.marginEnd != 0) {
                lp.marginEnd = 0
                headerTextBlock.layoutParams = lp
            }
        }
    }

    /** Скрыть controls при перемотке/drag; показать после отпускания/отмены. */
    private fun applySeekUiOnly(active: Boolean) {
        if (seekUiOnly == active) return
        seekUiOnly = active
        if (active) {
            controlsRow.isVisible = false
            descriptionScroll.isVisible = false
            epgProgramView?.isVisible = false
            epgNextView?.isVisible = false
            updatePanelMetaVisibility()
            header.isVisible = false
            topEndBar.isVisible = false
            timeRow.isVisible = true
            timeline.isVisible = true
        } else {
            controlsRow.isVisible = true
            descriptionScroll.isVisible = !descriptionView.text.isNullOrBlank()
            if (iptvMode) {
                epgProgramView?.isVisible = !epgProgramView?.text.isNullOrBlank()
                epgNextView?.isVisible = !epgNextView?.text.isNullOrBlank()
            }
            updatePanelMetaVisibility()
            updateHeaderVisibility()
            updateTopEndVisibility()
            adjustControlsLayout()
        }
    }

    // Writes the time at once and then every 1000 ms. Each tick also passes
    // ForkExoWidgetsTime.requestFromFork a callback that rewrites the label with formatNow. The
    // first run happens inside init.
    private fun startClock() {
        clockRunnable = object : Runnable {
            override fun run() {
                clockView.text = ForkExoWidgetsTime.formatNow()
                ForkExoWidgetsTime.requestFromFork {
                    clockView.text = ForkExoWidgetsTime.formatNow()
                }
                handler.postDelayed(this, 1000)
            }
        }
        clockRunnable!!.run()
    }

    // Returns the format of the first selected track in the first video group that has one. It
    // returns null when no video track is selected.
    private fun selectedVideoFormat(player: ExoPlayer): Format? {
        val groups = player.currentTracks.groups
        for (i in 0 until groups.size) {
            val group = groups[i]
            if (group.type != C.TRACK_TYPE_VIDEO) continue
            for (index in 0 until group.length) {
                if (group.isTrackSelected(index)) return group.getTrackFormat(index)
            }
        }
        return null
    }

    private fun Long.formatMs(): String = ForkExoTimeFormat.formatPosition(this)

    // Hosts call this after a configuration change. Spacing is recomputed before the layout so the
    // overlap check measures the new sizes.
    fun onHostConfigurationChanged() {
        applyPanelSpacing()
        adjustControlsLayout()
    }

    // Only turns the icon a quarter turn. The change of orientation itself is left to the host.
    fun setFullscreenLandscape(active: Boolean) {
        btnFullscreen.rotation = if (active) 90f else 0f
    }
}
