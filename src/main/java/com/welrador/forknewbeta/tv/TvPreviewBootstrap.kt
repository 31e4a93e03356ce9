/*
 * Sets up TV home-screen preview channels on TV boxes. init compares a stored schema version,
 * clears channels and discovery flags when it differs, then queues a one-time sync and a 12-hour
 * periodic sync through WorkManager. Once the main activity is ready, it polls until all default
 * browsable channels exist and then shows a setup dialog. Accepting the dialog walks the default
 * channels in order, asks the system to make each non-browsable one visible, records that search
 * was offered and opens global search settings. All state lives in one shared-preferences file,
 * and non-TV devices return early.
 */
package com.welrador.forknewbeta.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.welrador.forknewbeta.R
import com.welrador.forknewbeta.player.isTvBox
import java.util.concurrent.TimeUnit

object TvPreviewBootstrap {
    private const val TAG = "TvPreviewBootstrap"
    /**
     * Pause after each browsable request before the wizard moves to the next channel.
     */
    private const val CHANNEL_DIALOG_DELAY_MS = 3000L
    /**
     * With the 3000 ms delay, 20 retries give about 60 s of waiting for channels to appear.
     */
    private const val DISCOVERY_WAIT_MAX_ATTEMPTS = 20
    private const val DISCOVERY_WAIT_DELAY_MS = 3000L

    /**
     * Uses the application context, and the reset runs before scheduleSync, so sync work is queued
     * only after old channels are removed.
     */
    fun init(context: Context) {
        if (!context.isTvBox()) return

        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(TvPreviewConstants.PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as 0, so a fresh install also takes the reset path unless
        // SCHEMA_VERSION is 0.
        val schemaVersion = prefs.getInt(TvPreviewConstants.KEY_SCHEMA_VERSION, 0)
        // A schema change drops all existing channels and re-arms the discovery offer
        if (schemaVersion != TvPreviewConstants.SCHEMA_VERSION) {
            TvPreviewChannelManager(appContext).resetAllForkChannels()
            // Removing both discovery keys lets the dialog be offered again and makes
            // needsDiscoverySetup treat search as not yet offered.
            prefs.edit()
                .putInt(TvPreviewConstants.KEY_SCHEMA_VERSION, TvPreviewConstants.SCHEMA_VERSION)
                .remove(TvPreviewConstants.KEY_DISCOVERY_OFFER_VERSION)
                .remove(TvPreviewConstants.KEY_DISCOVERY_SEARCH_OFFERED)
                .apply()
            Log.i(TAG, "Preview channels reset for schema 2")
        }

        scheduleSync(appContext)
    }

    fun scheduleSync(context: Context) {
        if (!context.isTvBox()) return

        val workManager = WorkManager.getInstance(context)
        val oneTimeRequest = OneTimeWorkRequest.Builder(TvPreviewSyncWorker::class.java)
            .addTag(TvPreviewConstants.WORK_SYNC)
            .build()
        // With KEEP, a sync already queued or running under this name is left alone and this
        // request is dropped, so repeated calls do not stack work.
        workManager.enqueueUniqueWork(
            TvPreviewConstants.WORK_SYNC,
            ExistingWorkPolicy.KEEP,
            oneTimeRequest,
        )

        val periodicRequest = PeriodicWorkRequest.Builder(
            TvPreviewSyncWorker::class.java,
            12L,
            TimeUnit.HOURS,
        )
            .addTag(TvPreviewConstants.WORK_PERIODIC)
            .build()
        // KEEP leaves an existing periodic schedule untouched, so its 12-hour timing does not
        // restart on every launch.
        workManager.enqueueUniquePeriodicWork(
            TvPreviewConstants.WORK_PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            periodicRequest,
        )
    }

    fun onMainActivityReady(activity: Activity) {
        if (!activity.isTvBox()) return
        scheduleDiscoveryOfferIfNeeded(activity, attempt = 0)
    }

    /**
     * Polls on the window's decor view until every default channel has an id. If the window is
     * null, nothing is posted and polling stops.
     */
    private fun scheduleDiscoveryOfferIfNeeded(activity: Activity, attempt: Int) {
        if (activity.isFinishing || !activity.shouldOfferDiscoverySetup()) return

        val manager = TvPreviewChannelManager(activity)
        // Wait until every default channel has been created before offering setup
        val pendingChannel = TvPreviewConstants.DEFAULT_BROWSABLE_CHANNEL_IDS.any { channelKey ->
            manager.getChannelId(channelKey) <= 0L
        }
        if (!pendingChannel) {
            showDiscoverySetupDialog(activity)
            return
        }

        // Attempt 0 is the first check, so up to 21 checks run before giving up for this launch.
        if (attempt >= DISCOVERY_WAIT_MAX_ATTEMPTS) return
        activity.window?.decorView?.postDelayed({
            scheduleDiscoveryOfferIfNeeded(activity, attempt + 1)
        }, DISCOVERY_WAIT_DELAY_MS)
    }

    private fun Context.shouldOfferDiscoverySetup(): Boolean {
        if (!isTvBox()) return false

        val prefs = getSharedPreferences(TvPreviewConstants.PREFS_NAME, Context.MODE_PRIVATE)
        val offeredVersion = prefs.getInt(TvPreviewConstants.KEY_DISCOVERY_OFFER_VERSION, 0)
        // markDiscoveryOffered writes 10, so after the dialog has been shown once it is not
        // offered again until a schema reset removes this key.
        if (offeredVersion >= 10) {
            return false
        }

        return needsDiscoverySetup()
    }

    private fun Context.needsDiscoverySetup(): Boolean {
        val manager = TvPreviewChannelManager(this)
        val prefs = getSharedPreferences(TvPreviewConstants.PREFS_NAME, Context.MODE_PRIVATE)
        val channelsMissing = TvPreviewConstants.DEFAULT_BROWSABLE_CHANNEL_IDS.any { channelKey ->
            val channelId = manager.getChannelId(channelKey)
            // A channel counts as missing when it has no id yet or the system reports it as not
            // browsable.
            channelId <= 0L || !manager.isChannelBrowsable(channelId)
        }
        val searchOffered = prefs.getBoolean(TvPreviewConstants.KEY_DISCOVERY_SEARCH_OFFERED, false)
        return channelsMissing || !searchOffered
    }

    private fun showDiscoverySetupDialog(activity: Activity) {
        if (activity.isFinishing) return
        // The offer is marked before the dialog shows, so choosing Later still counts as offered.
        activity.markDiscoveryOffered()

        AlertDialog.Builder(activity)
            .setTitle(R.string.tv_discovery_title)
            .setMessage(R.string.tv_discovery_message)
            .setPositiveButton(R.string.tv_discovery_setup) { _, _ ->
                runDiscoverySetupWizard(activity, channelIndex = 0, attempt = 0)
            }
            .setNegativeButton(R.string.tv_discovery_later, null)
            .show()
    }

    /**
     * Advances one channel per step. A channel without an id is retried up to 20 times and then
     * skipped. A channel that is already browsable is skipped at once. Otherwise browsability is
     * requested, and the wizard moves on after 3 s. Example with two keys, the first browsable and
     * the second not: index 0 skips, index 1 requests, and 3 s later index 2 finishes.
     */
    private fun runDiscoverySetupWizard(activity: Activity, channelIndex: Int, attempt: Int) {
        if (activity.isFinishing) return

        val channelKeys = TvPreviewConstants.DEFAULT_BROWSABLE_CHANNEL_IDS.toList()
        if (channelIndex >= channelKeys.size) {
            finishDiscoverySetup(activity)
            return
        }

        val manager = TvPreviewChannelManager(activity)
        val channelKey = channelKeys[channelIndex]
        val channelId = manager.getChannelId(channelKey)

        if (channelId <= 0L) {
            if (attempt < DISCOVERY_WAIT_MAX_ATTEMPTS) {
                activity.window?.decorView?.postDelayed({
                    runDiscoverySetupWizard(activity, channelIndex, attempt + 1)
                }, DISCOVERY_WAIT_DELAY_MS)
            } else {
                // When retries run out, the missing channel is skipped at once and the next one
                // starts with a fresh attempt count.
                runDiscoverySetupWizard(activity, channelIndex + 1, attempt = 0)
            }
            return
        }

        if (manager.isChannelBrowsable(channelId)) {
            runDiscoverySetupWizard(activity, channelIndex + 1, attempt = 0)
            return
        }

        // A failed request is only logged, and the wizard still moves on to the next channel.
        try {
            TvContractCompat.requestChannelBrowsable(activity, channelId)
        } catch (e: Exception) {
            Log.w(TAG, "Unable to request browsable preview channel $channelKey", e)
        }

        activity.window?.decorView?.postDelayed({
            runDiscoverySetupWizard(activity, channelIndex + 1, attempt = 0)
        }, CHANNEL_DIALOG_DELAY_MS)
    }

    private fun finishDiscoverySetup(activity: Activity) {
        // The flag is written before the settings screen opens, so search counts as offered even
        // if that screen fails to start.
        activity
            .getSharedPreferences(TvPreviewConstants.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(TvPreviewConstants.KEY_DISCOVERY_SEARCH_OFFERED, true)
            .apply()

        openGlobalSearchSettings(activity)
    }

    private fun Context.markDiscoveryOffered() {
        getSharedPreferences(TvPreviewConstants.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(TvPreviewConstants.KEY_DISCOVERY_OFFER_VERSION, 10)
            .apply()
    }

    fun openGlobalSearchSettings(activity: Activity) {
        // Failures, such as no activity handling this action, are logged rather than thrown.
        try {
            activity.startActivity(Intent("android.search.action.SEARCH_SETTINGS"))
        } catch (e: Exception) {
            Log.w(TAG, "Unable to open global search settings", e)
        }
    }
}
