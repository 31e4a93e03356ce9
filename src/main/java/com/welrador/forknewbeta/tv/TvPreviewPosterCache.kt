/*
 * Turns a poster URL into a Uri a TV launcher can display for a preview program.
 * posterUriForProgram prefers a direct https tmdb image link upgraded to w780. Otherwise
 * localPosterUri downloads the resolved URL into the app cache, names the file after the program
 * id, and reuses it on later calls. It then exposes the file through the app's FileProvider and
 * grants read access to the listed launcher packages. All downloads share one OkHttp client, and
 * normalizePosterUrl runs before any wimg parsing.
 */
package com.welrador.forknewbeta.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Poster hosting for TV preview cards (file-backed FileProvider URIs).
 *
 * The file is downloaded to cache and then presented as a FileProvider URI so that
 * launchers can read it. Each known launcher is explicitly granted read access
 * in [grantLauncherPosterAccess].
 */
object TvPreviewPosterCache {

    private const val TAG = "TvPreviewPosterCache"

    /**
     * Shared by every poster download: 12 seconds to connect, 20 seconds per read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Launcher packages that may need explicit FileProvider URI read access. */
    private val LAUNCHER_PACKAGES = listOf(
        "com.google.android.tvlauncher",
        "com.google.android.tvrecommendations",
        "com.google.android.leanbacklauncher",
    )

    fun normalizePosterUrl(url: String): String {
        val trimmed = url.trim()
        // Only this one host is moved from https to http; every other URL is only trimmed.
        if (trimmed.startsWith("https://media-host.example/")) {
            return "http://" + trimmed.removePrefix("https://")
        }
        return trimmed
    }

    fun resolvePosterDownloadUrl(url: String): String {
        val normalized = normalizePosterUrl(url)
        // The wimg value is read up to the next "&", and only its first occurrence is used.
        val wimg = Regex("[?&]wimg=([^&]+)", RegexOption.IGNORE_CASE)
            .find(normalized)?.groupValues?.getOrNull(1)
        if (!wimg.isNullOrBlank()) {
            val decoded = java.net.URLDecoder.decode(wimg, Charsets.UTF_8.name())
            // A tmdb image is forced to https and its /w200/ or /w500/ size segment becomes
            // /w780/; other sizes are left as they are.
            if (decoded.contains("image.tmdb.org", ignoreCase = true)) {
                return decoded.replace("http://", "https://")
                    .replace("/w200/", "/w780/")
                    .replace("/w500/", "/w780/")
            }
        }
        // Without a tmdb wimg value, the normalized URL itself is downloaded.
        return normalized
    }

    /**
     * Applies the same rewrite as resolvePosterDownloadUrl but returns null when there is no wimg
     * value or it is not a tmdb image, so callers can tell the cases apart.
     */
    fun resolveTmdbHttpsUrl(url: String): String? {
        val normalized = normalizePosterUrl(url)
        val wimg = Regex("[?&]wimg=([^&]+)", RegexOption.IGNORE_CASE)
            .find(normalized)?.groupValues?.getOrNull(1) ?: return null
        val decoded = java.net.URLDecoder.decode(wimg, Charsets.UTF_8.name())
        if (!decoded.contains("image.tmdb.org", ignoreCase = true)) return null
        return decoded
            .replace("http://", "https://")
            .replace("/w200/", "/w780/")
            .replace("/w500/", "/w780/")
    }

    fun posterUriForProgram(context: Context, programId: String, posterUrl: String): Uri? {
        // Tmdb images are handed to the launcher as remote https URIs, with no download or file
        // grant.
        resolveTmdbHttpsUrl(posterUrl)?.let {
            return Uri.parse(it)
        }
        return localPosterUri(context, programId, posterUrl)
    }

    /**
     * Downloads the poster, caches it, and returns a FileProvider content URI.
     */
    fun localPosterUri(context: Context, programId: String, posterUrl: String): Uri? {
        val url = resolvePosterDownloadUrl(posterUrl)
        if (url.isBlank()) return null

        val dir = File(context.cacheDir, "tv_preview/posters")
        dir.mkdirs()
        // Characters other than letters, digits, dot, underscore and hyphen become "_". This keeps
        // the id a single file name, so "a/b" and "a:b" both map to a_b.jpg.
        val safeName = programId.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        val file = File(dir, "$safeName.jpg")

        // A cached file of 100 bytes or more is reused without any request; a missing or smaller
        // file is downloaded again.
        if (!file.exists() || file.length() < 100L) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "ForkNewBeta-AndroidTV/1.0")
                    .get()
                    .build()
                // execute() blocks the calling thread, so this must run off the main thread; use
                // closes the response on every exit.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w(TAG, "Poster HTTP ${response.code}: $url")
                        return null
                    }
                    val body = response.body ?: return null
                    val bytes = body.bytes()
                    // Bodies under 100 bytes are rejected, matching the reuse threshold above.
                    if (bytes.size < 100) {
                        Log.w(TAG, "Poster too small (${bytes.size}b): $url")
                        return null
                    }
                    file.writeBytes(bytes)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Poster download failed: $url", e)
                // Any network or write error yields null rather than a URI.
                return null
            }
        }

        // The authority must match the app's declared FileProvider. This call sits outside the
        // try, so a failure here reaches the caller.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        // Grants are repeated on every call, cache hits included.
        grantLauncherPosterAccess(context, uri)
        return uri
    }

    /**
     * Grants read access to launcher processes that need to open our FileProvider
     * URIs.
     */
    private fun grantLauncherPosterAccess(context: Context, posterUri: Uri) {
        // An exception for one package is swallowed so the remaining packages are still granted.
        for (pkg in LAUNCHER_PACKAGES) {
            try {
                context.grantUriPermission(
                    pkg,
                    posterUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (_: Exception) {
                // ignore
            }
        }
    }
}
