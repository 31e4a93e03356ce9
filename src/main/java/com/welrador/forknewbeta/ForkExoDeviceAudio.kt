package com.welrador.forknewbeta

import android.os.Build

/**
 * Decides whether FFmpeg audio should be preferred on this device:
 * on Samsung devices, except on x86 hosts.
 */
object ForkExoDeviceAudio {

    // True when the device supports an x86 or x86_64 ABI.
    fun isX86Host(): Boolean = Build.SUPPORTED_ABIS.any { abi ->
        abi.equals("x86", ignoreCase = true) || abi.equals("x86_64", ignoreCase = true)
    }

    /**
     * Compared ignoring case, so "Samsung" and "SAMSUNG" both match.
     */
    fun isSamsung(): Boolean = Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    /**
     * @param decoderMode Player decoder mode setting; `"hardware"` never prefers FFmpeg.
     */
    fun shouldPreferFfmpegAudio(decoderMode: String): Boolean =
        !isX86Host() && isSamsung() && decoderMode != ForkExoPlayerPrefs.DECODER_HARDWARE
}
