/*
 * Holds the channels that make up one preview feed.
 */
package com.welrador.forknewbeta.tv

data class TvPreviewFeed(
    val channels: List<TvPreviewChannelData>,
)
