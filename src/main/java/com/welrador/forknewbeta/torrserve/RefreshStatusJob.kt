/*
 * Caches a ping reply; a non-empty reply marks the server running and replaces the cached local
 * version, while an empty one keeps the old version.
 */
package com.welrador.forknewbeta.torrserve

internal fun refreshStatusJob() {
    val ping = ForkTorrServeManager.pingInternal(1500L)
    ForkTorrServeManager.cachedPing = ping
    ForkTorrServeManager.cachedRunning = ping.isNotEmpty()
    if (ping.isNotEmpty()) {
        ForkTorrServeManager.cachedLocalVersion = ping
    }
    ForkTorrServeManager.debug("refreshStatus ping='$ping' running=${ForkTorrServeManager.cachedRunning}")
}
