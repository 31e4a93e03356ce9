/*
 * A WorkManager worker that refreshes the TV preview channels by fetching a feed through
 * TvPreviewRepository and passing it to TvPreviewChannelManager.syncFeed.
 */
package com.welrador.forknewbeta.tv

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.welrador.forknewbeta.player.isTvBox

class TvPreviewSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // When isTvBox is false, the worker reports success without fetching.
        if (!applicationContext.isTvBox()) return Result.success()
        return try {
            val feed = TvPreviewRepository().fetchFeed()
            if (feed == null) {
                Log.w(TAG, "Preview feed unavailable")
                // runAttemptCount starts at 0, so a missing feed is retried after runs 0, 1 and 2,
                // and the fourth run fails.
                return if (runAttemptCount < 3) Result.retry() else Result.failure()
            }
            val synced = TvPreviewChannelManager(applicationContext).syncFeed(feed)
            if (synced) Result.success() else Result.retry()
        } catch (e: Exception) {
            Log.e(TAG, "Preview sync failed", e)
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val TAG = "TvPreviewSyncWorker"
    }
}
