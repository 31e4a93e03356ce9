/*
 * Caches the remote version label that the manager fetches.
 */
package com.welrador.forknewbeta.torrserve

internal suspend fun refreshRemoteVersionJob() {
    ForkTorrServeManager.cachedRemoteVersion = ForkTorrServeManager.fetchRemoteVersionLabel()
}
