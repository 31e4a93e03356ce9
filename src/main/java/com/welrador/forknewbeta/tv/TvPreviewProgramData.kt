/*
 * Immutable value for one preview program, filled by both feed parsers in TvPreviewRepository.
 */
package com.welrador.forknewbeta.tv

data class TvPreviewProgramData(
    val id: String,
    val title: String,
    val description: String,
    val posterUrl: String,
    val posterAspectRatio: String,
    val playlistUrl: String,
    val type: String,
    val weight: Int
)
