/*
 * Builds a configured Media3 ExoPlayer from a decoder mode string and a few fallback flags.
 * buildPlayer first resolves the effective mode, then picks either the stock codec selector or one
 * that ranks decoders by name. It then chooses an FFmpeg-only or mixed renderers factory; both get
 * their audio sink from createAudioSink. Track selection limits tighten as videoFallbackLevel
 * rises, and a fixed load control sets buffering. Device checks come from ForkExoDeviceAudio and
 * the extension renderer mode comes from ForkExoPlayerPrefs.
 */
package com.welrador.forknewbeta

import android.content.Context

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FFmpegOnlyRenderersFactory
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FfmpegLibrary
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

object ForkExoPlayerFactory {

    /**
     * Catches Throwable rather than Exception, so errors raised while probing the native library
     * also yield false instead of propagating to the caller.
     */
    fun isFfmpegAvailable(): Boolean = try {
        FfmpegLibrary.isAvailable()
    } catch (e: Throwable) {
        false
    }

    /**
     * decoderMode is compared against the ForkExoPlayerPrefs DECODER_* values; videoFallbackLevel
     * 0 is the least restricted, and 1, 2 and 3 or more restrict video progressively.
     */
    fun buildPlayer(
        context: Context,
        dataSourceFactory: DataSource.Factory,
        decoderMode: String,
        disableAudio: Boolean = false,
        preferAlternateAudioDecoders: Boolean = false,
        forceFfmpegPrefer: Boolean = false,
        videoFallbackLevel: Int = 0,
    ): ExoPlayer {
        // On x86 hosts a software request becomes hardware, so such hosts never get the
        // FFmpeg-only factory; extensionRendererMode also returns OFF there.
        val mode = if (ForkExoDeviceAudio.isX86Host() && decoderMode == ForkExoPlayerPrefs.DECODER_SOFTWARE) {
            ForkExoPlayerPrefs.DECODER_HARDWARE
        } else {
            decoderMode
        }
        // Example: level 1 on a non-Samsung device with preferAlternateAudioDecoders false keeps
        // MediaCodecSelector.DEFAULT, while any Samsung device at level 0 gets the custom selector
        // with the normal video ordering.
        val useCustomSelector = preferAlternateAudioDecoders ||
            videoFallbackLevel >= VIDEO_FALLBACK_LEVEL_2 ||
            ForkExoDeviceAudio.isSamsung()
        val selector = if (useCustomSelector) {
            createMediaCodecSelector(
                preferAlternateVideoDecoders = videoFallbackLevel >= VIDEO_FALLBACK_LEVEL_2,
            )
        } else {
            MediaCodecSelector.DEFAULT
        }
        // Derived from the resolved mode rather than the raw decoderMode, so the x86 downgrade is
        // reflected here too.
        val extensionMode = ForkExoPlayerPrefs.extensionRendererMode(mode, forceFfmpegPrefer)

        // The FFmpeg-only branch receives neither extensionMode, decoder fallback nor the custom
        // selector; those are applied only to the NextRenderersFactory branch.
        val renderersFactory = if (mode == ForkExoPlayerPrefs.DECODER_SOFTWARE) {
            object : FFmpegOnlyRenderersFactory(context) {
                /**
                 * The factory's enableFloatOutput argument is dropped here, because
                 * createAudioSink always disables float output.
                 */
                override fun buildAudioSink(
                    context: Context,
                    enableFloatOutput: Boolean,
                    enableAudioTrackPlaybackParams: Boolean,
                ): AudioSink {
                    return createAudioSink(context, enableAudioTrackPlaybackParams)
                }
            }
        } else {
            object : NextRenderersFactory(context) {
                /**
                 * Same override as the software branch, so both factories build identical audio
                 * sinks.
                 */
                override fun buildAudioSink(
                    context: Context,
                    enableFloatOutput: Boolean,
                    enableAudioTrackPlaybackParams: Boolean,
                ): AudioSink {
                    return createAudioSink(context, enableAudioTrackPlaybackParams)
                }
            }.apply {
                setExtensionRendererMode(extensionMode)
                // Lets the renderer move on to the next decoder in the selector's order when
                // initializing the first one fails, which is what makes the name-based ordering
                // matter.
                setEnableDecoderFallback(true)
                if (useCustomSelector) {
                    // A custom selector is set only when useCustomSelector is true; otherwise the
                    // factory keeps its own default selector.
                    setMediaCodecSelector(selector)
                }
            }
        }

        // Parameters come from the fallback level; at level 2, for example, video is capped to
        // 1279x719 with the lowest bitrate forced.
        val trackSelector = DefaultTrackSelector(context).apply {
            parameters = buildTrackSelectorParameters(
                context = context,
                disableAudio = disableAudio,
                videoFallbackLevel = videoFallbackLevel,
            )
        }

        return ExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setLoadControl(createLoadControl())
            .build()
    }

    /**
     * Samsung devices use the default audio capabilities instead of those queried from the
     * context, and float output is off for every device.
     */
    private fun createAudioSink(
        context: Context,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink {
        val capabilities = if (ForkExoDeviceAudio.isSamsung()) {
            AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES
        } else {
            AudioCapabilities.getCapabilities(context)
        }
        return DefaultAudioSink.Builder()
            .setAudioCapabilities(capabilities)
            .setEnableFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
    }

    /**
     * Fallback level at which the custom selector switches to the alternate video decoder order.
     */
    private const val VIDEO_FALLBACK_LEVEL_2 = 2

    private fun buildTrackSelectorParameters(
        context: Context,
        disableAudio: Boolean,
        videoFallbackLevel: Int,
    ): DefaultTrackSelector.Parameters {
        // These settings apply at every level: text tracks of undetermined language may be
        // selected, Russian subtitles are preferred, and the audio renderer is disabled when
        // disableAudio is true.
        val builder = DefaultTrackSelector.Parameters.Builder(context)
            .setSelectUndeterminedTextLanguage(true)
            .setPreferredTextLanguage("ru")
            .setRendererDisabled(C.TRACK_TYPE_AUDIO, disableAudio)

        // Level 0 allows up to 3840x2160 at 60 fps and may exceed limits. Level 1 forces the
        // lowest bitrate but keeps the default size limits. Level 2 caps to 1279x719. Any other
        // value, including 3 or a negative number, caps to 854x479.
        when (videoFallbackLevel) {
            0 -> {
                builder
                    .setMaxVideoSize(3840, 2160)
                    .setMaxVideoFrameRate(60)
                    .setExceedRendererCapabilitiesIfNecessary(true)
                    .setExceedVideoConstraintsIfNecessary(true)
            }
            1 -> {
                builder
                    .setForceLowestBitrate(true)
                    .setExceedRendererCapabilitiesIfNecessary(false)
                    .setExceedVideoConstraintsIfNecessary(false)
            }
            2 -> {
                builder
                    .setForceLowestBitrate(true)
                    .setMaxVideoSize(1279, 719)
                    .setExceedRendererCapabilitiesIfNecessary(false)
                    .setExceedVideoConstraintsIfNecessary(false)
            }
            else -> {
                builder
                    .setForceLowestBitrate(true)
                    .setMaxVideoSize(854, 479)
                    .setExceedRendererCapabilitiesIfNecessary(false)
                    .setExceedVideoConstraintsIfNecessary(false)
            }
        }
        return builder.build()
    }

    private fun createLoadControl(): DefaultLoadControl {
        // Buffering keeps 30 s minimum and 120 s maximum; playback starts after 1 s is buffered,
        // or after 2 s following a rebuffer.
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                30_000,
                120_000,
                1_000,
                2_000,
            )
            .build()
    }

    /**
     * Сортировка декодеров по имени: для аудио первыми Samsung (OMX.SEC / c2.sec),
     * для видео при fallback первыми OMX.google и c2.android.
     */
    private fun createMediaCodecSelector(
        preferAlternateVideoDecoders: Boolean,
    ): MediaCodecSelector = MediaCodecSelector { mimeType, requiresSecureDecoder, _ ->
        val base = MediaCodecSelector.DEFAULT.getDecoderInfos(
            mimeType,
            requiresSecureDecoder,
            false,
        )
        // Requests are made without a tunneling decoder. On Samsung, audio lists drop
        // c2.android.aac decoders; if that would leave nothing, the unfiltered list is used so a
        // decoder remains whenever the base list had one.
        val filtered = if (
            ForkExoDeviceAudio.isSamsung() && mimeType.startsWith("audio/")
        ) {
            base.filterNot { it.name.contains("c2.android.aac.decoder", ignoreCase = true) }
                .ifEmpty { base }
        } else {
            base
        }
        when {
            // The sort is stable and ties on priority are broken by name. For example,
            // c2.android.aac.decoder, OMX.google.aac.decoder and c2.sec.aac.decoder sort as c2.sec
            // (0), OMX.google (1), then c2.android.aac (3).
            mimeType.startsWith("audio/") ->
                filtered.sortedWith(compareBy({ audioDecoderPriority(it.name) }, { it.name }))
            mimeType.startsWith("video/") && preferAlternateVideoDecoders ->
                filtered.sortedWith(compareBy({ alternateVideoDecoderPriority(it.name) }, { it.name }))
            mimeType.startsWith("video/") ->
                filtered.sortedWith(compareBy({ videoDecoderPriority(it.name) }, { it.name }))
            else -> filtered
        }
    }

    /**
     * Lower values sort first and the first matching branch wins; unlisted names get 2, placing
     * them between OMX.google and c2.android.aac.
     */
    private fun audioDecoderPriority(name: String): Int = when {
        name.contains("OMX.SEC", ignoreCase = true) || name.contains("c2.sec", ignoreCase = true) -> 0
        name.contains("OMX.google", ignoreCase = true) -> 1
        name.contains("c2.android.aac", ignoreCase = true) -> 3
        else -> 2
    }

    /**
     * A name containing both low_latency and c2.qti gets 0 because low_latency is checked first;
     * unlisted names tie with Samsung decoders at 2 and are then ordered by name.
     */
    private fun videoDecoderPriority(name: String): Int = when {
        name.contains("low_latency", ignoreCase = true) -> 0
        name.contains("c2.qti", ignoreCase = true) -> 1
        name.contains("c2.sec", ignoreCase = true) || name.contains("OMX.SEC", ignoreCase = true) -> 2
        name.contains("c2.android", ignoreCase = true) -> 3
        name.contains("OMX.google", ignoreCase = true) -> 4
        else -> 2
    }

    /**
     * This roughly inverts videoDecoderPriority: OMX.google and c2.android come first and
     * low_latency and c2.qti come last, while Samsung and unlisted names stay at 2.
     */
    private fun alternateVideoDecoderPriority(name: String): Int = when {
        name.contains("OMX.google", ignoreCase = true) -> 0
        name.contains("c2.android", ignoreCase = true) -> 1
        name.contains("c2.sec", ignoreCase = true) || name.contains("OMX.SEC", ignoreCase = true) -> 2
        name.contains("low_latency", ignoreCase = true) -> 3
        name.contains("c2.qti", ignoreCase = true) -> 4
        else -> 2
    }
}
