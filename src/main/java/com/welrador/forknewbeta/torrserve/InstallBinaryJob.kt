/*
 * Lets only one binary install run at a time. The running install is published as a
 * CompletableDeferred under installLock, so a concurrent caller awaits that result instead of
 * starting its own. The caller that wins runs installBinaryLocked, then, under the lock, clears
 * installRunning, resets stale progress, completes the deferred and unpublishes it.
 */
package com.welrador.forknewbeta.torrserve

import android.util.Log
import kotlinx.coroutines.CompletableDeferred

internal suspend fun installBinaryJob(force: Boolean): Result<String> {
    while (true) {
        // Join a download that is already in progress instead of starting a second one
        val inFlight = synchronized(ForkTorrServeManager.installLock) {
            ForkTorrServeManager.installDeferred?.takeIf { it.isCompleted == false }
        }
        if (inFlight != null) {
            ForkTorrServeManager.debug("installBinary: await existing download")
            return inFlight.await()
        }

        val deferred = CompletableDeferred<Result<String>>()
        // Checks again under the same lock, because another caller may have published its deferred
        // since the first check; losing this race loops back to await that install.
        val got = synchronized(ForkTorrServeManager.installLock) {
            val current = ForkTorrServeManager.installDeferred?.takeIf { it.isCompleted == false }
            if (current != null) {
                return@synchronized false
            }
            ForkTorrServeManager.installDeferred = deferred
            ForkTorrServeManager.installRunning = true
            true
        }
        if (!got) continue

        val result: Result<String> = try {
            ForkTorrServeManager.installBinaryLocked(force)
        } catch (e: Exception) {
            Log.e("ForkTorrServe", "installBinary", e)
            Result.failure(e)
        }

        synchronized(ForkTorrServeManager.installLock) {
            ForkTorrServeManager.installRunning = false
            // Progress left between 0 and 99 while the binary exists is reset to -1 with an empty
            // message.
            if (ForkTorrServeManager.installProgress in 0..99 && ForkTorrServeManager.isBinaryInstalled()) {
                ForkTorrServeManager.installProgress = -1
                ForkTorrServeManager.installMessage = ""
            }
            deferred.complete(result)
            if (ForkTorrServeManager.installDeferred === deferred) {
                ForkTorrServeManager.installDeferred = null
            }
        }
        return result
    }
}
