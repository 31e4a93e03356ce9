/*
 * Stops the server process under the shared lock, then clears the cached running state and the
 * ping echo.
 */
package com.welrador.forknewbeta.torrserve

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ForkTorrServeManager.stopJob() {
	withContext(Dispatchers.IO) {
		synchronized(lock) {
			stopProcessLocked()
		}
		cachedRunning = false
		cachedPing = ""
		debug("stop: done")
	}
}
