/*
 * Enumerates the ten settings entries a settings row can refer to.
 */
package com.welrador.forknewbeta

enum class ForkExoSettingsItem {
    DECODER,
    SCALE,
    SPEED,
    PANEL_HIDE,
    VOLUME_NORMALIZE,
    PLAYBACK_MODE,
    SUBS_EMBEDDED,
    SUBS_EXTERNAL,
    STREAM_QUALITY,
    VIDEO_QUALITY,
}
