/*
 * Holds one preview channel's identity, text, programs and default browsable flag.
 */
package com.welrador.forknewbeta.tv

data class TvPreviewChannelData(
    val id: String,
    val displayName: String,
    val description: String,
    val programs: List<TvPreviewProgramData>,
    val defaultBrowsable: Boolean = false,
)
