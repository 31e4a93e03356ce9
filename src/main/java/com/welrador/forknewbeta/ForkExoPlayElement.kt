/*
 * Turns a PlayElement JSONObject into playback settings. parseStreamSetup reads the json_url
 * quality map through ForkExoStreamQuality and picks one entry. It then finds which of that
 * entry's urls matches the launch url and returns the url to play, with any #AUDIO= tail cut off.
 * If json_url yields nothing usable, it wraps a multi-item url field in a single "auto" entry, and
 * failing that uses the launch url alone. The remaining public functions separately read
 * subtitles, description HTML, ident and headers, and nothing is kept between calls.
 */
package com.welrador.forknewbeta

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses fork PlayElement stream JSON (json_select, qualities, urls).
 */
object ForkExoPlayElement {

    private const val TAG = "ForkExoPlayElement"

    /**
     * urlIndex points into the selected entry's urls, and qualities is empty only when neither
     * json_url nor a multi-item url field was usable.
     */
    data class StreamSetup(
        val qualities: List<ForkExoStreamQuality.Entry>,
        val selectedKey: String?,
        val urlIndex: Int,
        val primaryUrl: String?,
    )

    fun parseStreamSetup(element: JSONObject, fallbackUrl: String, preferredQualityIndex: Int? = null): StreamSetup {
        element.optJSONObject("json_url")?.let { jsonUrl ->
            try {
                val qualities = ForkExoStreamQuality.parse(jsonUrl)
                if (qualities.isNotEmpty()) {
                    val jsonSelectKey = readJsonSelect(element)
                    // A missing, zero or negative quality_pref becomes null and counts as unset.
                    val forkQualityPref = element.optInt("quality_pref", 0).takeIf { it > 0 }
                    // Precedence: an in-range caller index, then the first entry matching
                    // json_select, then quality_pref (first entry if nothing is picked), then the
                    // first entry. For example, preferredQualityIndex 5 with three qualities is
                    // out of range, so json_select decides.
                    val selected = when {
                        preferredQualityIndex != null && preferredQualityIndex in qualities.indices -> qualities[preferredQualityIndex]
                        jsonSelectKey != null && qualities.any { qualityKeyMatches(it.key, jsonSelectKey) } ->
                            qualities.first { qualityKeyMatches(it.key, jsonSelectKey) }
                        forkQualityPref != null -> ForkExoStreamQuality.pickByForkQualityPref(qualities, forkQualityPref)
                            ?: qualities.first()
                        else -> qualities.first()
                    }
                    val urlIndex = resolveStreamUrlIndex(element, selected, jsonSelectKey, fallbackUrl)
                    val primaryUrl = resolvePrimaryStreamUrl(selected, urlIndex, fallbackUrl, jsonSelectKey)
                    Log.d(
                        TAG,
                        "parseStreamSetup json_select=$jsonSelectKey " +
                            "selected=${selected.key} urlIndex=$urlIndex " +
                            "launchUrl=${fallbackUrl.truncateUrl()} playUrl=${primaryUrl.truncateUrl()}",
                    )
                    return StreamSetup(
                        qualities = qualities,
                        selectedKey = selected.key,
                        urlIndex = urlIndex,
                        primaryUrl = primaryUrl,
                    )
                }
            } catch (e: Exception) {
                // Any parse failure here drops through to the url field instead of aborting setup.
                Log.e(TAG, "Failed to parse json_url", e)
            }
        }
        val urls = ForkExoStreamQuality.parseUrls(element.opt("url"))
        /**
         * One or zero urls skip to the plain launch-url result below.
         */
        if (urls.size > 1) {
            // indexOf needs an exact match, and -1 (launch url not listed) becomes 0.
            val urlIndex = urls.indexOf(fallbackUrl).coerceAtLeast(0)
            val entry = ForkExoStreamQuality.Entry("auto", urls, null)
            return StreamSetup(
                qualities = listOf(entry),
                selectedKey = "auto",
                urlIndex = urlIndex,
                primaryUrl = urls.getOrNull(urlIndex) ?: fallbackUrl,
            )
        }
        return StreamSetup(emptyList(), null, 0, fallbackUrl)
    }

    private fun readJsonSelect(element: JSONObject): String? {
        if (!element.has("json_select")) return null
        // A nonzero number becomes its integer text (720.9 gives "720"), while one whose integer
        // part is 0 keeps its own text, so 0 gives "0".
        return when (val raw = element.opt("json_select")) {
            is Number -> raw.toInt().takeIf { it != 0 }?.toString()
                ?: raw.toString().trim().takeIf { it.isNotEmpty() }
            is String -> raw.trim().takeIf { it.isNotEmpty() }
            else -> null
        }
    }

    /** Matches keys equal ignoring case, or whose digits form the same number. */
    private fun qualityKeyMatches(entryKey: String, jsonSelect: String): Boolean {
        if (entryKey.equals(jsonSelect, ignoreCase = true)) return true
        // Compares only the digits, so "720p" matches "720", while "HD" against "SD" has no digits
        // on either side and is false.
        val keyNumber = entryKey.filter { it.isDigit() }.toIntOrNull()
        val selectNumber = jsonSelect.filter { it.isDigit() }.toIntOrNull()
        return keyNumber != null && keyNumber == selectNumber
    }

    private fun resolveStreamUrlIndex(
        element: JSONObject,
        selected: ForkExoStreamQuality.Entry,
        jsonSelect: String?,
        fallbackUrl: String,
    ): Int {
        // Otherwise the launch url is searched for among the entry's urls, ignoring surrounding
        // whitespace and any #AUDIO= tail, with 0 when none matches.
        if (jsonSelect != null && qualityKeyMatches(selected.key, jsonSelect) && fallbackUrl.isBlank()) return 0
        val matchIndex = selected.urls.indexOfFirst { urlsEquivalent(it, fallbackUrl) }
        if (matchIndex >= 0) return matchIndex
        return 0
    }

    private fun resolvePrimaryStreamUrl(
        selected: ForkExoStreamQuality.Entry,
        urlIndex: Int,
        fallbackUrl: String,
        jsonSelect: String?,
    ): String {
        // Tries the url at urlIndex, then the first non-blank url, then the entry's url, then the
        // launch url, stripping each.
        val candidate = selected.urls.getOrNull(urlIndex)?.trim()?.takeIf { it.isNotBlank() }
        if (candidate != null) return candidate.stripAudioSuffix()
        val firstNonBlank = selected.urls.firstOrNull { it.isNotBlank() }?.trim()
        if (firstNonBlank != null) return firstNonBlank.stripAudioSuffix()
        selected.url.trim().takeIf { it.isNotBlank() }?.let { return it.stripAudioSuffix() }
        // Only logs when the entry came from json_select, and the result is the same either way.
        if (jsonSelect != null && qualityKeyMatches(selected.key, jsonSelect)) {
            Log.w(
                TAG,
                "Empty url for json_select=$jsonSelect key=${selected.key}, keeping launch url",
            )
        }
        return fallbackUrl.stripAudioSuffix()
    }

    private fun urlsEquivalent(stored: String, launch: String): Boolean =
        stored.trim().stripAudioSuffix() == launch.trim().stripAudioSuffix()

    private fun String.stripAudioSuffix(): String {
        // Cuts at the first marker, so "a.m3u8#AUDIO=2" gives "a.m3u8".
        val audioIndex = indexOf("#AUDIO=")
        return if (audioIndex >= 0) substring(0, audioIndex) else this
    }

    private fun String.truncateUrl(): String {
        val trimmed = trim()
        // Used only in logs; a 100-character url shrinks to 36 + 1 + 24 = 61 characters.
        return if (trimmed.length <= 72) trimmed else "${trimmed.take(36)}…${trimmed.takeLast(24)}"
    }

    fun parseSubtitlesArray(element: JSONObject): JSONArray? {
        // When a subtitles key exists, subsrc is never consulted, even if subtitles holds an
        // unusable value such as JSON null.
        val raw = when {
            element.has("subtitles") -> element.opt("subtitles")
            element.has("subsrc") -> element.opt("subsrc")
            else -> null
        } ?: return null
        return when (raw) {
            is JSONArray -> raw
            is String -> {
                val trimmed = raw.trim()
                // A string form must contain JSON array text, and a parse failure is logged and
                // yields null.
                if (trimmed.isEmpty()) null else try {
                    JSONArray(trimmed)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to parse subtitles string", e)
                    null
                }
            }
            else -> null
        }
    }

    fun descriptionHtml(element: JSONObject): String? {
        // information wins over description, and optString turns missing keys into blanks, which
        // are skipped.
        return listOf("information", "description")
            .map { element.optString(it) }
            .firstOrNull { it.isNotBlank() }
    }

    /** Trimmed `ident` of the PlayElement, or null when empty. */
    fun ident(element: JSONObject): String? {
        return element.optString("ident").trim().takeIf { it.isNotEmpty() }
    }

    fun parseHeaders(element: JSONObject): Array<String>? {
        // headers takes precedence over header, and an empty object gives null.
        val headerObj = element.optJSONObject("headers")
            ?: element.optJSONObject("header")
            ?: return null
        val names = headerObj.names() ?: return null
        if (names.length() == 0) return null
        // Flattens into name/value pairs, so {"Referer":"x"} becomes ["Referer", "x"].
        val headers = mutableListOf<String>()
        for (idx in 0 until names.length()) {
            val key = names.getString(idx)
            headers.add(key)
            headers.add(headerObj.optString(key))
        }
        return headers.toTypedArray()
    }
}
