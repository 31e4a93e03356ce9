/*
 * Turns a JSON dictionary of quality keys into sorted entries, labels them, and lets the user or a
 * height preference pick one. parse reads each key's value through parseUrls, drops keys that
 * yield no URL, and orders the rest with sortKey. singleChoiceData turns that list into parallel
 * labels and a checked index, which buildDialog feeds to an AlertDialog. pickByForkQualityPref
 * chooses an entry without the user, and the object holds no state between calls.
 */
package com.welrador.forknewbeta

import android.content.Context
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Helpers pour les qualités de flux enrichies (dictionnaire JSON clé → URL(s)).
 */
object ForkExoStreamQuality {

    /**
     * When built by parse, urls is never empty; url falls back to "" only for an Entry built
     * elsewhere with no URLs.
     */
    data class Entry(val key: String, val urls: List<String>, val type: String?) {
        val url: String get() = urls.firstOrNull().orEmpty()
    }

    /** Parse le dictionnaire de qualités → entrées triées (auto/yt en premier, puis hauteur décroissante). */
    fun parse(json: JSONObject?): List<Entry> {
        if (json == null) return emptyList()
        val entries = mutableListOf<Entry>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.opt(key)
            val urls = parseUrls(value)
            // Keys whose value gives no usable URL are dropped, for example "720": "" or a plain
            // number.
            if (urls.isEmpty()) continue
            val type = when (value) {
                is JSONObject -> value.optString("type").takeIf { it.isNotBlank() }
                else -> null
            }
            entries.add(Entry(key, urls, type))
        }
        // Descending sortKey puts "auto"/"yt" first and then larger numbers: "720", "auto", "1080"
        // becomes auto, 1080, 720. Keys without digits score 0 and go last, and ties keep the
        // order json.keys() returned.
        return entries.sortedByDescending { sortKey(it.key) }
    }

    /**
     * Extrait une ou plusieurs URLs depuis une valeur :
     * - chaîne simple
     * - JSONArray de chaînes
     * - JSONObject { url, type }
     */
    fun parseUrls(value: Any?): List<String> = when (value) {
        is String -> value.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList()
        is JSONArray -> buildList {
            // Blank strings and objects without a non-blank "url" are skipped, and any other item
            // type is ignored, so nested arrays are not flattened.
            for (i in 0 until value.length()) {
                when (val item = value.opt(i)) {
                    is String -> if (item.isNotBlank()) add(item)
                    is JSONObject -> item.optString("url").takeIf { it.isNotBlank() }?.let(::add)
                    else -> Unit
                }
            }
        }
        is JSONObject -> {
            // Recursion lets "url" itself be a string, an array or another object. If that yields
            // nothing, optString is tried as a last resort.
            val array = parseUrls(value.opt("url"))
            if (array.isNotEmpty()) array
            else value.optString("url").takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList()
        }
        else -> emptyList()
    }

    /** Libellé court (ex. "1080p", "Auto"). */
    fun labelForKey(key: String, type: String? = null): String {
        // The match ignores case, and every other key just gets "p" appended: "1080" with type
        // "HDR" gives "1080p HDR".
        val base = when (key.lowercase()) {
            "auto", "yt" -> "Auto"
            else -> "${key}p"
        }
        return if (!type.isNullOrBlank()) "$base $type" else base
    }

    /** Libellé du bouton lecteur (ex. "FHD", "AUTO"). */
    fun buttonLabel(selectedKey: String?): String = when {
        // Null, blank and "auto"/"yt" keys all show "AUTO". Unmapped keys are upper-cased, so
        // "1440" stays "1440".
        selectedKey.isNullOrBlank() -> "AUTO"
        selectedKey.lowercase() in listOf("auto", "yt") -> "AUTO"
        selectedKey.lowercase() == "480" -> "SD"
        selectedKey.lowercase() == "720" -> "HD"
        selectedKey.lowercase() == "1080" -> "FHD"
        selectedKey.lowercase() == "2160" || selectedKey.lowercase() == "4k" -> "4K"
        else -> selectedKey.uppercase()
    }

    fun buildDialog(
        context: Context,
        entries: List<Entry>,
        selectedKey: String?,
        onSelect: (Entry) -> Unit,
    ): AlertDialog? {
        // A null return means fewer than two entries, so there is no dialog to show.
        val data = singleChoiceData(entries, selectedKey) ?: return null
        return AlertDialog.Builder(context)
            .setTitle(R.string.fork_exo_stream_quality)
            .setSingleChoiceItems(data.labels, data.checkedIndex) { dialog, which ->
                data.entries.getOrNull(which)?.let(onSelect)
                // which indexes data.entries in the same order as the labels. The dialog closes
                // after any pick.
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    /**
     * labels[i] describes entries[i]. checkedIndex is a position in both.
     */
    data class SingleChoiceData(
        val labels: Array<String>,
        val checkedIndex: Int,
        val entries: List<Entry>,
    )

    /** Données pour un sélecteur à choix unique. */
    fun singleChoiceData(entries: List<Entry>, selectedKey: String?): SingleChoiceData? = when {
        /**
         * With zero or one entry there is nothing to choose. An unknown or null selectedKey gives
         * indexOfFirst −1, which is raised to 0, so the first row is checked.
         */
        entries.size <= 1 -> null
        else -> SingleChoiceData(
            labels = entries.map { entry ->
                val prefix = if (entry.key == selectedKey) "✓ " else ""
                // The selected row also gets a "✓ " prefix, on top of the radio mark.
                prefix + labelForKey(entry.key, entry.type)
            }.toTypedArray(),
            checkedIndex = entries.indexOfFirst { it.key == selectedKey }.coerceAtLeast(0),
            entries = entries,
        )
    }

    /**
     * Digits are taken from anywhere in the key: "1080p" gives 1080, "4k" gives 4, "sd" gives 0.
     */
    internal fun sortKey(key: String): Int = when (key.lowercase()) {
        "auto", "yt" -> Int.MAX_VALUE
        else -> key.filter { it.isDigit() }.toIntOrNull() ?: 0
    }

    /**
     * Choisit l'entrée dont la hauteur est relativement la plus proche de [qualityPref]
     * (à égalité, la plus haute) ; sinon "auto", sinon la première.
     */
    fun pickByForkQualityPref(entries: List<Entry>, qualityPref: Int): Entry? {
        if (entries.isEmpty()) return null
        val auto = entries.firstOrNull { it.key.equals("auto", ignoreCase = true) }
        // A floor of 1 keeps the division below away from zero or negative targets.
        val target = qualityPref.coerceAtLeast(1)
        var best: Entry? = null
        var bestDistance = Double.POSITIVE_INFINITY
        var bestHeight = -1
        for (entry in entries) {
            val key = entry.key
            // Keys named auto/yt, and below that keys without digits, never compete on distance.
            if (key.equals("auto", ignoreCase = true) || key.equals("yt", ignoreCase = true)) continue
            val height = key.filter { it.isDigit() }.toIntOrNull() ?: continue
            // Distance is relative to the target. With target 900, 720 and 1080 both score 0.2,
            // and the tie goes to 1080 because it is higher.
            val distance = abs(height - target).toDouble() / target
            if (distance < bestDistance || (distance == bestDistance && height > bestHeight)) {
                best = entry
                bestHeight = height
                bestDistance = distance
            }
        }
        // The fallback only considers "auto", not "yt". After that it takes the first entry, which
        // may be a "yt" key or one without digits.
        return best ?: auto ?: entries.firstOrNull()
    }
}
