/*
 * Stops the server, deletes the current binary and any legacy copies, then clears the cached
 * version, ping and running state. Any exception is logged and returned as a failure.
 */
package com.welrador.forknewbeta.torrserve

import android.util.Log

internal suspend fun deleteBinaryJob(): Result<Unit> = try {
    ForkTorrServeManager.stop()
    if (ForkTorrServeManager.binaryFile().exists()) {
        // Only this delete is checked; the legacy deletes below ignore their result.
        if (!ForkTorrServeManager.binaryFile().delete()) {
            throw Exception("delete failed")
        }
    }
    val legacyLibFile = ForkTorrServeManager.legacyLibBinaryFile()
    if (legacyLibFile.exists()) {
        legacyLibFile.delete()
    }
    val legacyCacheFile = ForkTorrServeManager.legacyCodeCacheBinaryFile()
    if (legacyCacheFile.exists()) {
        legacyCacheFile.delete()
    }
    ForkTorrServeManager.cachedLocalVersion = ""
    ForkTorrServeManager.cachedPing = ""
    ForkTorrServeManager.cachedRunning = false
    ForkTorrServeManager.debug("deleteBinary: ok")
    Result.success(Unit)
} catch (e: Exception) {
    Log.e("ForkTorrServe", "deleteBinary", e)
    Result.failure(e)
}
