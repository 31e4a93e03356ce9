/*
 * One search hit as built by TvSearchRepository's two parsers.
 */
package com.welrador.forknewbeta.tv

data class TvSearchResult(
    val id: String,
    val title: String,
    val subtitle: String,
    val posterUrl: String,
    val playlistUrl: String,
)
