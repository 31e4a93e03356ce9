/*
 * Packs a JSON play command from the web side into an `Intent` for the native player activity. It
 * normalizes and prepares the app language, copies URL, title, element JSON, identity, timestamp,
 * resume position and request headers into extras, and adds orientation hints only on non-TV
 * devices. Private helpers coerce loosely typed JSON values and flatten header objects.
 */
package com.welrador.forknewbeta

import android.content.Context
import android.content.Intent
import com.welrador.forknewbeta.player.playerOrientationFromHost
import org.json.JSONObject

/**
 * Builds the [ForkNativePlayerActivity] launch [Intent] from a web play command.
 */
internal object ForkExoLaunch {

    fun buildIntent(
        context: Context,
        title: String,
        url: String,
        command: JSONObject,
        isTvBox: Boolean,
        hostPortrait: Boolean,
    ): Intent {
        val element = command.optJSONObject("element")
        // A missing "lang" defaults to "en" before normalization. `prepareLaunch` runs before the
        // intent is built.
        val appLang = ForkExoAppLang.normalize(command.optString("lang", "en"))
        ForkExoAppLang.prepareLaunch(appLang)
        return Intent(context, ForkNativePlayerActivity::class.java).apply {
            putExtra(ForkExoAppLang.EXTRA_APP_LANG, appLang)
            // These flags bring an existing player instance forward instead of stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            putExtra("fork_player_url", url)
            putExtra("fork_player_title", title)
            if (element != null) {
                putExtra("fork_player_element", element.toString())
            }
            ForkExoPlayElement.ident(element ?: JSONObject())?.let {
                putExtra("fork_player_ident", it)
            }
            // The timestamp may arrive as a number or a numeric string; zero or negative values
            // are not passed on.
            parseLong(command.opt("timestamp"))?.takeIf { it > 0L }?.let {
                putExtra("fork_player_timestamp", it)
            }
            parseSavedPositionSec(command, element)?.let {
                putExtra("fork_player_saved_position_sec", it)
            }
            // Command headers take precedence over the element's own headers.
            (parseHeaders(command.optJSONObject("header"))
                ?: ForkExoPlayElement.parseHeaders(element ?: JSONObject()))?.let {
                putExtra("fork_player_headers", it)
            }
            if (!isTvBox) {
                putExtra("fork_player_host_portrait", hostPortrait)
                putExtra("fork_player_host_orientation", context.playerOrientationFromHost())
            }
        }
    }

    private fun parseSavedPositionSec(command: JSONObject, element: JSONObject?): Long? {
        // The command's start time wins only if it is at least 30 seconds. For example, a command
        // value of 10 falls through to the element's value, which must also be at least 30 or no
        // position is sent.
        parseLong(command.opt("start_time"))?.takeIf { it >= 30L }?.let { return it }
        return element?.optLong("start_time", 0L)?.takeIf { it >= 30L }
    }

    private fun parseLong(raw: Any?): Long? {
        return when (raw) {
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull()
            else -> null
        }
    }

    /**
     * Headers are flattened into alternating key/value entries, so {"A":"1"} becomes ["A","1"]. An
     * empty object returns null, which lets the element's headers be used instead.
     */
    private fun parseHeaders(header: JSONObject?): Array<String>? {
        if (header == null) {
            return null
        }
        val keys = header.names() ?: return null
        if (keys.length() == 0) {
            return null
        }
        val out = ArrayList<String>(keys.length() * 2)
        for (i in 0 until keys.length()) {
            val key = keys.getString(i)
            out.add(key)
            out.add(header.optString(key))
        }
        return out.toTypedArray()
    }
}
