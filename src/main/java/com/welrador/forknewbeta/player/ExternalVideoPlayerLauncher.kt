/*
 * Stores the chosen external video player in the shared preferences and opens a video with an
 * ACTION_VIEW intent. That intent carries an optional title, any changes the caller adds, and
 * optionally a chooser. A saved package is used only if it matches the package-name pattern and is
 * an installed, enabled app. Otherwise the system resolves the intent.
 */
package com.welrador.forknewbeta.player

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast

private const val PREF_EXTERNAL_VIDEO_PLAYER = "external_video_player_package"
/**
 * At least two dot-separated parts, each starting with a letter followed by letters, digits or
 * underscores: "com.example.player" matches, while "player" and "com.1x" do not.
 */
private val PACKAGE_NAME_REGEX = Regex("^[a-zA-Z][\\w]*(?:\\.[a-zA-Z][\\w]*)+$")

/**
 * A blank stored value reads as null, and setting null or blank removes the key.
 */
var Context.externalVideoPlayerPackage: String?
    get() = storagePrefs.getString(PREF_EXTERNAL_VIDEO_PLAYER, null)?.takeIf { it.isNotBlank() }
    set(value) {
        storagePrefs.edit().apply {
            if (value.isNullOrBlank()) remove(PREF_EXTERNAL_VIDEO_PLAYER)
            else putString(PREF_EXTERNAL_VIDEO_PLAYER, value)
        }.apply()
    }

fun Context.clearExternalVideoPlayerPackage() {
    externalVideoPlayerPackage = null
}

fun Activity.launchExternalVideoPlayer(
    uri: Uri,
    mimeType: String,
    title: String?,
    configureIntent: (Intent) -> Unit = {},
    forcePicker: Boolean = false,
    explicitPackage: String? = null
) {
    // The title extra is added only when it is not blank; configureIntent runs last, so it can
    // override anything set here.
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType)
        if (!title.isNullOrBlank()) putExtra("title", title)
        configureIntent(this)
    }.let { base ->
        explicitPackage
            ?.takeIf { isInstalledPackage(it) }
            ?.let { packageName ->
                Intent(base).apply {
                    `package` = packageName
                }
            }
            ?: base
    }

    try {
        // The chooser makes the user pick every time, even when a default handler exists.
        if (forcePicker) {
            startActivity(Intent.createChooser(intent, null))
        } else {
            startActivity(intent)
        }
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(this, "Не найден видеоплеер", Toast.LENGTH_LONG).show()
    }
}

private fun Context.isInstalledPackage(packageName: String): Boolean {
    if (!PACKAGE_NAME_REGEX.matches(packageName)) return false
    return try {
        // An installed but disabled app counts as not installed.
        packageManager.getApplicationInfo(packageName, 0).enabled
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}

fun String?.looksLikePackageName(): Boolean {
    return !isNullOrBlank() && PACKAGE_NAME_REGEX.matches(this)
}
