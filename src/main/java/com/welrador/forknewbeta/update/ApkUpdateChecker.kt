/*
 * Checks a version endpoint for a "stable" channel entry, compares it with the compiled-in version
 * name and code, and offers an update dialog. On accept, the pending download is recorded in
 * SharedPreferences and the APK is fetched into the cache directory on a coroutine. The file is
 * then checked against the installed app by package name, signature and version, and a second
 * dialog hands it to the system installer through a FileProvider URI. State is shared through the
 * preferences (snooze deadline, ready flag, pending URL, code and name), one fixed cache file, and
 * in-memory fields for the visible activity, the running download and dialog guards. Activities
 * must call onActivityResumed and onActivityPaused so a finished download can reach a visible
 * screen and an interrupted one restarts.
 */
package com.welrador.forknewbeta.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.welrador.forknewbeta.R
import com.welrador.forknewbeta.net.HttpHelper
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

/**
 * Checks the custom version server for new builds and offers in-app APK updates.
 * Only the "stable" channel is supported. Dialog can be dismissed for 1 day or
 * silenced for 14 days ("do not disturb").
 */
object ApkUpdateChecker {

    private const val TAG = "ApkUpdateChecker"

    /** Channel endpoint. */
    private const val VERSION_URL =
        "http://203.0.113.10/appinfo/version_apk.php"

    /** Current build — compared against the stable channel from the server. */
    private const val LOCAL_VERSION = "1.1.0"
    /**
     * The code is compared first in isNewer and isDownloadedApkNewer; LOCAL_VERSION only breaks
     * ties between equal codes, so both constants must be changed together for each build.
     */
    private const val LOCAL_VERSION_CODE = 10

    private const val PREFS_NAME = "apk_update_prefs"
    /**
     * Stored as epoch milliseconds; a missing key reads as 0, and 0 or any past time means not
     * snoozed.
     */
    private const val KEY_SNOOZE_UNTIL = "snooze_until_ms"
    /**
     * Set only after the downloaded file passes installBlockReason; while it is true,
     * resumePendingDownload starts nothing.
     */
    private const val KEY_DOWNLOADED_READY = "downloaded_apk_ready"
    /**
     * Present while a requested download has not finished successfully; removing it on success
     * stops onActivityResumed from downloading again.
     */
    private const val KEY_PENDING_URL = "pending_apk_url"
    /**
     * The server's code and name are kept as the fallback in isDownloadedApkNewer when the
     * archive's own version code reads as 0.
     */
    private const val KEY_PENDING_VERSION_CODE = "pending_version_code"
    private const val KEY_PENDING_VERSION_NAME = "pending_version_name"
    /** Version address that replaces [VERSION_URL] when set (another server). */
    internal const val KEY_VERSION_URL = "version_url"

    /**
     * One fixed file in cacheDir: every download overwrites it and clearDownloadedUpdate deletes
     * it, so at most one update is held at a time.
     */
    private const val APK_FILE_NAME = "fork_update.apk"

    /**
     * "Later" and "Never" write the same preference key, so the last button pressed sets the
     * deadline.
     */
    private val SNOOZE_LATER_MS = TimeUnit.DAYS.toMillis(1)
    private val SNOOZE_NEVER_MS = TimeUnit.DAYS.toMillis(14)

    private val http = HttpHelper.getOkHttpClient(15000)

    /**
     * SupervisorJob keeps one failed download from cancelling the scope for later ones; the Main
     * dispatcher lets toasts and dialogs run directly after the download, with blocking work moved
     * to IO explicitly.
     */
    private val updateScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Cleared on pause only when the paused activity is this one, so a late pause of an older
     * activity cannot wipe out the newer one that already resumed.
     */
    internal var foregroundActivity: Activity? = null
    /**
     * Holds the single current download; enqueueDownload replaces it and its finally block resets
     * it only while it still points to itself.
     */
    internal var downloadJob: Job? = null
    /**
     * The ready dialog also refuses to open while this update dialog is up, so the two never
     * stack.
     */
    private var dialogShowing = false
    private var readyDialogShowing = false

    /**
     * timestamp is in seconds since the epoch; formatReleaseDate multiplies it by 1000.
     */
    data class ChannelInfo(
        val version: String,
        val versionCode: Int,
        val url: String,
        val timestamp: Long
    )

    /**
     * No-op if snoozed; a failed check is silent.
     */
    fun checkOnStartup(activity: Activity) {
        if (activity.isFinishing) return
        /**
         * Checked before the network call and again after it, because the deadline can be set
         * elsewhere while the request is in flight.
         */
        if (isSnoozed(activity)) return

        CoroutineScope(Dispatchers.Main).launch {
            // A null result covers every failure, so a failed check shows nothing.
            val info = fetchStableChannel(activity) ?: return@launch
            if (!isNewer(info)) return@launch
            if (!activity.isFinishing && !isSnoozed(activity)) {
                showUpdateDialog(activity, info)
            }
        }
    }

    /** Call from [Activity.onResume]: show install prompt if an APK was downloaded. */
    fun onActivityResumed(activity: Activity) {
        // Stale files are purged before the ready dialog is tried, and the download is resumed
        // last; the resume step does nothing once the ready flag is set.
        foregroundActivity = activity
        purgeStaleDownloadedUpdate(activity.applicationContext)
        tryShowInstallReadyDialog(activity)
        resumePendingDownload(activity)
    }

    fun onActivityPaused(activity: Activity) {
        if (foregroundActivity === activity) {
            foregroundActivity = null
        }
    }

    internal fun isSnoozed(context: Context): Boolean {
        val until = prefs(context).getLong(KEY_SNOOZE_UNTIL, 0L)
        return until > System.currentTimeMillis()
    }

    private fun snooze(context: Context, durationMs: Long) {
        prefs(context).edit()
            .putLong(KEY_SNOOZE_UNTIL, System.currentTimeMillis() + durationMs)
            .apply()
    }

    /**
     * Sends the local name and code as query parameters and expects a JSON object whose "stable"
     * member holds version, version_code, url and timestamp. Any exception, including a non-JSON
     * body, is logged and turned into null.
     */
    internal suspend fun fetchStableChannel(context: Context): ChannelInfo? = withContext(Dispatchers.IO) {
        try {
            // A stored address takes the place of VERSION_URL.
            val versionUrl = prefs(context).getString(KEY_VERSION_URL, null) ?: VERSION_URL
            // An address that does not parse as an HTTP URL yields null instead of throwing.
            val url = versionUrl.toHttpUrlOrNull()?.newBuilder()
                ?.addQueryParameter("version", LOCAL_VERSION)
                ?.addQueryParameter("version_code", LOCAL_VERSION_CODE.toString())
                ?.build() ?: return@withContext null
            val req = Request.Builder()
                .url(url)
                .get()
                .build()
            val resp = http.newCall(req).execute()
            val body = resp.body ?: return@withContext null
            val json = JSONObject(body.string())
            val stable = json.optJSONObject("stable") ?: return@withContext null

            val version = stable.optString("version", "")
            val versionCode = stable.optInt("version_code", 0)
            val downloadUrl = stable.optString("url", "")
            val timestamp = stable.optLong("timestamp", 0L)

            // Only the name and URL are required; a missing version_code reads as 0, which isNewer
            // treats as older than LOCAL_VERSION_CODE.
            if (version.isBlank() || downloadUrl.isBlank()) return@withContext null
            ChannelInfo(version, versionCode, downloadUrl, timestamp)
        } catch (e: Exception) {
            Log.w(TAG, "Version check failed", e)
            null
        }
    }

    /**
     * Example: remote code 11 returns true; remote code 10 with "1.1.1" compares "1.1.0" against
     * "1.1.1", gets -1 and returns true; remote code 9 with "2.0" returns false without looking at
     * the name.
     */
    internal fun isNewer(remote: ChannelInfo): Boolean {
        if (remote.versionCode > LOCAL_VERSION_CODE) return true
        if (remote.versionCode < LOCAL_VERSION_CODE) return false
        return compareVersions(LOCAL_VERSION, remote.version) < 0
    }

    /**
     * Numeric version compare (1.1.0 vs 1.1.1). Returns -1 if [local] &lt; [remote], 1 if newer, 0 if equal.
     */
    private fun compareVersions(local: String, remote: String): Int {
        val localParts = versionParts(local)
        val remoteParts = versionParts(remote)
        val n = maxOf(localParts.size, remoteParts.size)
        for (i in 0 until n) {
            val l = localParts.getOrElse(i) { 0 }
            val r = remoteParts.getOrElse(i) { 0 }
            if (l > r) return 1
            if (l < r) return -1
        }
        return 0
    }

    /**
     * Only runs of digits count, so "1.1.0-beta2" becomes [1, 1, 0, 2]; a run too large for Int
     * becomes 0, and a string without digits gives an empty list.
     */
    private fun versionParts(v: String): List<Int> =
        Regex("\\d+").findAll(v).map { it.value.toIntOrNull() ?: 0 }.toList()

    internal fun showUpdateDialog(activity: Activity, info: ChannelInfo) {
        // The flag is set before the dialog is built so a second call returns early; only the
        // dismiss listener resets it.
        if (dialogShowing || activity.isFinishing) return
        dialogShowing = true

        val view = activity.layoutInflater.inflate(R.layout.dialog_apk_update, null)
        val messageView = view.findViewById<TextView>(R.id.apk_update_message)
        // The third argument may be an empty string when the server sent no usable timestamp.
        messageView.text = activity.getString(
            R.string.apk_update_message,
            LOCAL_VERSION,
            info.version,
            formatReleaseDate(info.timestamp)
        )

        val btnNever = view.findViewById<MaterialButton>(R.id.apk_update_btn_never)
        val btnLater = view.findViewById<MaterialButton>(R.id.apk_update_btn_later)
        val btnInstall = view.findViewById<MaterialButton>(R.id.apk_update_btn_install)

        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.apk_update_title)
            .setView(view)
            .setCancelable(true)
            .create()

        // Dismiss fires for button presses and for cancelling by back or outside touch, so every
        // way out resets the flag.
        dialog.setOnDismissListener { dialogShowing = false }

        btnNever.setOnClickListener {
            snooze(activity, SNOOZE_NEVER_MS)
            dialog.dismiss()
        }
        btnLater.setOnClickListener {
            snooze(activity, SNOOZE_LATER_MS)
            dialog.dismiss()
        }
        // Dismissed first so dialogShowing is reset before startUpdate runs.
        btnInstall.setOnClickListener {
            dialog.dismiss()
            startUpdate(activity, info)
        }

        dialog.setOnShowListener {
            val minPx = activity.resources.getDimensionPixelSize(R.dimen.apk_update_dialog_min_width)
            // The width is the smaller of the screen minus 24dp on each side and the dimension
            // resource. Example: density 2.0 gives 48px margins; a 720px screen gives 624, which
            // is used if the resource is larger.
            val marginPx = (24 * activity.resources.displayMetrics.density).toInt()
            val width = minOf(
                activity.resources.displayMetrics.widthPixels - marginPx * 2,
                minPx
            )
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            disableSoundEffects(view)
            // Posted so the focus request runs after the dialog's views are laid out.
            btnInstall.post { btnInstall.requestFocus() }
        }
        dialog.show()
    }

    private fun formatReleaseDate(timestampSec: Long): String {
        // Zero or negative timestamps give an empty suffix, so the message carries no date.
        if (timestampSec <= 0L) return ""
        return try {
            val fmt = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            " (от ${fmt.format(Date(timestampSec * 1000L))})"
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * The pending URL, code and name are stored before downloading, so resumePendingDownload can
     * restart after the app returns and the version fallback has the server's values.
     */
    private fun startUpdate(activity: Activity, channel: ChannelInfo) {
        val appContext = activity.applicationContext
        prefs(appContext).edit()
            .putString(KEY_PENDING_URL, channel.url)
            .putInt(KEY_PENDING_VERSION_CODE, channel.versionCode)
            .putString(KEY_PENDING_VERSION_NAME, channel.version)
            .apply()

        Toast.makeText(
            activity,
            R.string.apk_update_download_started,
            Toast.LENGTH_SHORT
        ).show()

        // Only the settings screen is opened; the download goes on, and launchPackageInstall
        // checks the permission again before installing.
        if (needsInstallPermission(activity)) {
            Log.i(TAG, "Install permission required — opening settings, download continues in background")
            openInstallPermissionSettings(activity)
        }

        enqueueDownload(appContext, channel.url)
    }

    private fun resumePendingDownload(activity: Activity) {
        // No restart when a verified file is already waiting, when no download was requested, or
        // when one is still running, since enqueueDownload would cancel it.
        if (prefs(activity).getBoolean(KEY_DOWNLOADED_READY, false)) return
        val url = prefs(activity).getString(KEY_PENDING_URL, null) ?: return
        if (downloadJob?.isActive == true) return

        Log.i(TAG, "Resuming pending APK download")
        enqueueDownload(activity.applicationContext, url)
    }

    private fun enqueueDownload(context: Context, apkUrl: String) {
        // A running download is interrupted and ended before this one writes the same file.
        val previous = downloadJob
        previous?.cancel()
        downloadJob = updateScope.launch {
            previous?.join()
            try {
                Log.i(TAG, "Downloading APK: $apkUrl")
                // runInterruptible turns cancellation of this coroutine into a thread interrupt,
                // so the blocking copy in downloadApkToCache can be stopped.
                val apkFile = runInterruptible(Dispatchers.IO) {
                    downloadApkToCache(context, apkUrl)
                }
                Log.i(TAG, "APK download complete (${apkFile.length()} bytes)")

                // Read after the download finishes; when no activity is in the foreground the
                // ready flag alone makes the next onActivityResumed offer the install.
                val activity = foregroundActivity?.takeIf { !it.isFinishing }
                if (isDownloadedApkInstallable(context, apkFile)) {
                    // The ready flag and the removal of the pending URL are written in one edit,
                    // so a later resume offers the install instead of downloading again.
                    prefs(context).edit()
                        .putBoolean(KEY_DOWNLOADED_READY, true)
                        .remove(KEY_PENDING_URL)
                        .apply()

                    if (activity != null) {
                        Toast.makeText(
                            activity,
                            R.string.apk_update_download_complete,
                            Toast.LENGTH_SHORT
                        ).show()
                        tryShowInstallReadyDialog(activity)
                    }
                } else {
                    val reasonRes = installBlockReason(context, apkFile)
                    Log.i(TAG, "Downloaded APK cannot be installed: $reasonRes")
                    if (activity != null && reasonRes != null) {
                        Toast.makeText(activity, reasonRes, Toast.LENGTH_LONG).show()
                    }
                    // Deletes the file and every pending key, so a rejected build is not
                    // downloaded again on the next resume.
                    clearDownloadedUpdate(context)
                }
            } catch (e: Exception) {
                Log.e(TAG, "APK download failed", e)
                // The pending URL is left in place on failure, so the next onActivityResumed
                // retries the download.
                val activity = foregroundActivity?.takeIf { !it.isFinishing }
                if (activity != null) {
                    Toast.makeText(
                        activity,
                        R.string.apk_update_download_failed,
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                // A newer enqueueDownload may already have replaced the field, so it is cleared
                // only while it still holds this job.
                if (downloadJob === coroutineContext[Job]) downloadJob = null
            }
        }
    }

    /**
     * Blocking and meant for a background thread. It throws on a non-2xx status or a missing body;
     * a partly written file can remain, but the ready flag is never set for it.
     */
    internal fun downloadApkToCache(context: Context, apkUrl: String): File {
        val apkFile = apkFile(context)
        apkFile.parentFile?.mkdirs()

        val req = Request.Builder().url(apkUrl).get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            val body = resp.body ?: throw IllegalStateException("empty body")
            body.byteStream().use { input ->
                apkFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        }
        return apkFile
    }

    internal fun tryShowInstallReadyDialog(activity: Activity) {
        // The flag is read from preferences so a download finished while no activity was visible
        // is still offered here.
        if (readyDialogShowing || dialogShowing || activity.isFinishing) return
        if (!prefs(activity).getBoolean(KEY_DOWNLOADED_READY, false)) return

        val apkFile = apkFile(activity)
        // A missing or empty file clears only the ready flag; the pending keys stay as they are.
        if (!apkFile.isFile || apkFile.length() <= 0L) {
            Log.w(TAG, "Downloaded APK missing, clearing ready flag")
            prefs(activity).edit().remove(KEY_DOWNLOADED_READY).apply()
            return
        }

        // Checked again on each call because the installed app may have changed since the
        // download, for example to the same version.
        if (!isDownloadedApkInstallable(activity.applicationContext, apkFile)) {
            Log.i(TAG, "Cached update APK is not installable — clearing")
            clearDownloadedUpdate(activity.applicationContext)
            return
        }

        readyDialogShowing = true
        val view = activity.layoutInflater.inflate(R.layout.dialog_apk_update_ready, null)
        val btnDelete = view.findViewById<MaterialButton>(R.id.apk_update_ready_btn_delete)
        val btnLater = view.findViewById<MaterialButton>(R.id.apk_update_ready_btn_later)
        val btnInstall = view.findViewById<MaterialButton>(R.id.apk_update_ready_btn_install)

        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.apk_update_ready_title)
            .setView(view)
            .setCancelable(true)
            .create()

        dialog.setOnDismissListener { readyDialogShowing = false }

        btnDelete.setOnClickListener {
            clearDownloadedUpdate(activity.applicationContext)
            dialog.dismiss()
        }
        // The ready flag is kept, so the dialog comes back on the next resume.
        btnLater.setOnClickListener {
            dialog.dismiss()
        }
        btnInstall.setOnClickListener {
            dialog.dismiss()
            launchPackageInstall(activity, apkFile)
        }

        dialog.setOnShowListener {
            val minPx = activity.resources.getDimensionPixelSize(R.dimen.apk_update_dialog_min_width)
            val marginPx = (24 * activity.resources.displayMetrics.density).toInt()
            val width = minOf(
                activity.resources.displayMetrics.widthPixels - marginPx * 2,
                minPx
            )
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            disableSoundEffects(view)
            btnInstall.post { btnInstall.requestFocus() }
        }
        dialog.show()
    }

    /**
     * Resets all download state but leaves the snooze deadline untouched. It also cancels
     * downloadJob, which is the running coroutine itself when called from enqueueDownload.
     */
    internal fun clearDownloadedUpdate(context: Context) {
        downloadJob?.cancel()
        downloadJob = null
        prefs(context).edit()
            .remove(KEY_DOWNLOADED_READY)
            .remove(KEY_PENDING_URL)
            .remove(KEY_PENDING_VERSION_CODE)
            .remove(KEY_PENDING_VERSION_NAME)
            .apply()
        val apkFile = apkFile(context)
        // When the file never existed, the else branch still logs it as removed.
        if (apkFile.exists() && !apkFile.delete()) {
            Log.w(TAG, "Failed to delete downloaded APK")
        } else {
            Log.i(TAG, "Downloaded update removed")
        }
    }

    /**
     * The file, signature and version are checked again because they can change between the dialog
     * opening and the button press.
     */
    private fun launchPackageInstall(activity: Activity, apkFile: File) {
        if (!apkFile.isFile || apkFile.length() <= 0L) {
            Log.w(TAG, "Install requested but APK file missing")
            clearDownloadedUpdate(activity.applicationContext)
            return
        }

        if (!isSignatureCompatible(activity.applicationContext, apkFile)) {
            Log.w(TAG, "Install skipped — APK signature mismatch")
            clearDownloadedUpdate(activity.applicationContext)
            Toast.makeText(
                activity,
                R.string.apk_update_install_signature_mismatch,
                Toast.LENGTH_LONG
            ).show()
            return
        }

        if (!isDownloadedApkNewer(activity.applicationContext, apkFile)) {
            Log.i(TAG, "Install skipped — APK is not newer than installed")
            clearDownloadedUpdate(activity.applicationContext)
            Toast.makeText(
                activity,
                R.string.apk_update_install_not_needed,
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Returns without launching; the ready flag stays set, so after the user grants the
        // permission the next resume offers the install again.
        if (needsInstallPermission(activity)) {
            Log.i(TAG, "Install permission still missing")
            openInstallPermissionSettings(activity)
            return
        }

        try {
            // FileProvider.getUriForFile throws when no provider with this authority is declared
            // or the file lies outside its configured paths; the catch below then shows the
            // failure toast.
            val apkUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Explicit grants are added on top of the intent flag so installers found by package
            // name can read the URI.
            grantInstallUriPermission(activity, apkUri, intent)
            Log.i(TAG, "Opening system package installer")
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Cannot open package installer", e)
            Toast.makeText(
                activity,
                R.string.apk_update_install_failed,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /** Drop the cached APK if it is missing or no longer installable. */
    private fun purgeStaleDownloadedUpdate(context: Context) {
        // Runs only when a file has been marked ready; otherwise there is nothing cached to check.
        if (!prefs(context).getBoolean(KEY_DOWNLOADED_READY, false)) return
        val apkFile = apkFile(context)
        if (!apkFile.isFile || !isDownloadedApkInstallable(context, apkFile)) {
            clearDownloadedUpdate(context)
        }
    }

    internal fun isDownloadedApkInstallable(context: Context, apkFile: File): Boolean {
        return installBlockReason(context, apkFile) == null
    }

    /** String resource with the reason why [apkFile] should not be offered for install, or null if OK. */
    internal fun installBlockReason(context: Context, apkFile: File): Int? {
        val pkgInfo = readArchivePackageInfo(context, apkFile)
        if (pkgInfo != null && pkgInfo.packageName != context.packageName) {
            Log.w(TAG, "Downloaded APK package mismatch: ${pkgInfo.packageName}")
            return R.string.apk_update_install_failed
        }
        if (!isSignatureCompatible(context, apkFile)) {
            return R.string.apk_update_install_signature_mismatch
        }
        if (!isDownloadedApkNewer(context, apkFile, pkgInfo)) {
            return R.string.apk_update_install_not_needed
        }
        return null
    }

    /**
     * When no PackageInfo is passed, the default argument reads the archive. Example of the
     * fallback: the archive code reads as 0, the stored pending code is 11, and 11 > 10 gives
     * true; if both are 0 the result is false.
     */
    private fun isDownloadedApkNewer(
        context: Context,
        apkFile: File,
        cachedInfo: PackageInfo? = readArchivePackageInfo(context, apkFile)
    ): Boolean {
        val apkVersionCode = cachedInfo?.let { archiveVersionCode(it) } ?: 0
        val apkVersionName = cachedInfo?.versionName

        val (checkCode, checkVersion) = when {
            apkVersionCode > 0 -> apkVersionCode to apkVersionName
            else -> {
                val pendingCode = prefs(context).getInt(KEY_PENDING_VERSION_CODE, 0)
                // If no server name was stored, the archive's own name is used as the default.
                val pendingVersion = prefs(context).getString(KEY_PENDING_VERSION_NAME, apkVersionName)
                Log.i(TAG, "Using server version for APK check: $pendingVersion ($pendingCode)")
                pendingCode to pendingVersion
            }
        }

        if (checkCode <= 0) {
            Log.w(TAG, "Cannot determine downloaded APK version")
            return false
        }
        if (checkCode > LOCAL_VERSION_CODE) return true
        if (checkCode < LOCAL_VERSION_CODE) return false
        return compareVersions(LOCAL_VERSION, checkVersion.orEmpty()) < 0
    }

    private fun readArchivePackageInfo(context: Context, apkFile: File): PackageInfo? {
        val path = apkFile.absolutePath
        // On P and later, both signing certificates and legacy signatures are requested, so
        // signatureFingerprints can fall back from one to the other.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES or PackageManager.GET_META_DATA
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES or PackageManager.GET_META_DATA
        }

        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageArchiveInfo(path, flags) ?: return null
        applyArchivePaths(info, path)
        // Read the archive again after the source paths are set.
        @Suppress("DEPRECATION")
        val refreshed = context.packageManager.getPackageArchiveInfo(
            path,
            flags or PackageManager.GET_META_DATA
        ) ?: info
        // The paths are applied to the returned object too, because refreshed may be a different
        // instance from info.
        applyArchivePaths(refreshed, path)
        return refreshed
    }

    private fun applyArchivePaths(info: PackageInfo, path: String) {
        info.applicationInfo?.apply {
            sourceDir = path
            publicSourceDir = path
        }
    }

    /**
     * On P and later, the long code is cut to Int, which keeps only its low 32 bits.
     */
    private fun archiveVersionCode(info: PackageInfo): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }

    /**
     * The two sets of signature strings must be exactly equal; if either side is null or empty,
     * the result is false.
     */
    private fun isSignatureCompatible(context: Context, apkFile: File): Boolean {
        val archiveInfo = readArchivePackageInfo(context, apkFile)
        if (archiveInfo != null && archiveInfo.packageName != context.packageName) {
            return false
        }

        val apkSigs = signatureFingerprints(archiveInfo)
        val installedSigs = installedSignatureFingerprints(context)
        if (!apkSigs.isNullOrEmpty() && !installedSigs.isNullOrEmpty()) {
            return apkSigs == installedSigs
        }

        // Without signature blobs on both sides the archive cannot be matched to this app.
        Log.w(
            TAG,
            "Signature blobs unavailable on API ${Build.VERSION.SDK_INT}, rejecting archive"
        )
        return false
    }

    /**
     * On P and later, signingInfo is preferred. A single signer gives its certificate history,
     * which includes rotated past certificates, and several signers give the content signers; an
     * empty result falls back to the legacy signatures array. Both the archive and the installed
     * app go through this method, so the two sets are built the same way.
     */
    private fun signatureFingerprints(info: PackageInfo?): Set<String>? {
        if (info == null) return null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo
            if (signing != null) {
                val signers = if (signing.hasMultipleSigners()) {
                    signing.apkContentsSigners
                } else {
                    signing.signingCertificateHistory ?: signing.apkContentsSigners
                }
                val fromSigners = signers?.map { it.toCharsString() }?.toSet()
                if (!fromSigners.isNullOrEmpty()) return fromSigners
            }
        }

        @Suppress("DEPRECATION")
        return info.signatures?.map { it.toCharsString() }?.toSet()
    }

    /**
     * Any failure while reading the installed package yields null, which isSignatureCompatible
     * treats as a mismatch.
     */
    private fun installedSignatureFingerprints(context: Context): Set<String>? {
        return try {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            val pkg = context.packageManager.getPackageInfo(context.packageName, flags)
            signatureFingerprints(pkg)
        } catch (e: Exception) {
            Log.w(TAG, "Cannot read installed signatures", e)
            null
        }
    }

    /** Grants read access to [uri] for every installer that may handle [intent]. */
    private fun grantInstallUriPermission(activity: Activity, uri: Uri, intent: Intent) {
        // Handlers found for the intent are merged with fixed installer package names; the set
        // removes duplicates, and a grant that throws, for example for a package that is not
        // present, is skipped.
        val packages = activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo.packageName }
            .toMutableSet()
        packages.addAll(
            listOf(
                "com.android.packageinstaller",
                "com.google.android.packageinstaller",
                "com.android.vending"
            )
        )
        for (pkg in packages) {
            try {
                activity.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Exception) {
                // best effort
            }
        }
    }

    /**
     * Before O there is no per-app install permission to ask for, so the result is always false
     * there.
     */
    private fun needsInstallPermission(activity: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()

    private fun openInstallPermissionSettings(activity: Activity) {
        // From O onward, the per-app unknown-sources screen is opened; earlier versions open the
        // security settings, and if that cannot start, the general settings screen is tried.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Cannot open install permission settings", e)
            try {
                activity.startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    /**
     * Each caller rebuilds the same path, so downloads, checks and deletes all refer to one file.
     */
    private fun apkFile(context: Context): File =
        File(context.cacheDir, APK_FILE_NAME)

    internal fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Disables sound effects on [view] and all of its descendants. */
    private fun disableSoundEffects(view: View) {
        // Applied recursively so every button and child view in the dialog layout is silenced, not
        // just the root.
        view.isSoundEffectsEnabled = false
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                disableSoundEffects(view.getChildAt(i))
            }
        }
    }
}
