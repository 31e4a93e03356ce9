/*
 * Shows external subtitles as text in a TextView overlay. The selection is an index where 0 means
 * off and 1..tracks.size point to tracks[index - 1]; parseTracksJson can build the track list from
 * JSON. Choosing a track fetches and parses it on one background thread, then hands the cues back
 * through overlay.post, where loadGeneration drops results from loads that are no longer current.
 * The caller then passes playback positions to update, which moves a cursor through the
 * start-sorted cues and renders the matching one as HTML.
 */
package com.welrador.forknewbeta

import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.concurrent.Executors

class ForkExoExternalSubtitles(
    private val overlay: TextView,
    private val dataSourceFactory: () -> DataSource.Factory,
) {
    /**
     * url may be http(s), read through the supplied data source factory, or any other scheme
     * java.net.URL can open.
     */
    data class Track(val name: String, val url: String)

    /**
     * Times are in seconds; text is HTML with body lines joined by <br>.
     */
    private data class Cue(val startSec: Double, val endSec: Double, val text: String)

    /**
     * A single thread, so loads run one at a time in the order requested.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var tracks: List<Track> = emptyList()
    /**
     * 0 means subtitles off; 1..tracks.size selects tracks[selectedIndex - 1].
     */
    var selectedIndex: Int = 0
        private set
    private var cues: List<Cue> = emptyList()
    /**
     * Kept between update calls so each position only steps a few cues from the last one.
     */
    private var cueIndex: Int = 0
    /**
     * Bumped on every load start, clear and release; a finished load applies its result only if
     * the value it captured still matches.
     */
    private var loadGeneration: Int = 0

    fun hasTracks(): Boolean = tracks.isNotEmpty()

    fun setTracks(tracks: List<Track>, initialSelection: Int) {
        this.tracks = tracks
        // Clamped rather than rejected: with 2 tracks, 5 becomes 2 and -1 becomes 0 (off).
        selectedIndex = initialSelection.coerceIn(0, tracks.size)
        if (selectedIndex > 0) {
            loadTrack(selectedIndex)
        } else {
            clearOverlay()
        }
    }

    fun cycleTrack(): Int {
        if (tracks.isEmpty()) return 0
        // Steps off, 1, …, tracks.size, then back to off; with 2 tracks the sequence is 0, 1, 2,
        // 0.
        selectedIndex = if (selectedIndex >= tracks.size) 0 else selectedIndex + 1
        if (selectedIndex == 0) {
            clearOverlay()
        } else {
            loadTrack(selectedIndex)
        }
        return selectedIndex
    }

    fun selectTrack(index: Int) {
        selectedIndex = index.coerceIn(0, tracks.size)
        if (selectedIndex == 0) {
            clearOverlay()
        } else {
            loadTrack(selectedIndex)
        }
    }

    fun currentTrackName(): String = if (selectedIndex <= 0) "" else tracks.getOrNull(selectedIndex - 1)?.name ?: ""

    fun trackLabels(): List<String> = buildList {
        add(overlay.context.getString(R.string.fork_exo_subs_off))
        tracks.forEach { add(it.name) }
    }

    fun update(positionMs: Long) {
        // Skipped while hidden, which includes the GONE state set after an empty or failed load.
        if (cues.isEmpty() || overlay.visibility != View.VISIBLE) return
        val sec = positionMs / 1000.0
        // Walk forward past cues that have ended, then back over cues that start later; stopping
        // at lastIndex keeps the index valid. With cues 0–2 s and 3–5 s: at 4 s the cursor moves
        // to 1 and shows it; at 2.5 s it moves back to 0, which has ended, so nothing shows.
        while (cueIndex < cues.lastIndex && sec > cues[cueIndex].endSec) cueIndex++
        while (cueIndex > 0 && sec < cues[cueIndex].startSec) cueIndex--
        val cue = cues.getOrNull(cueIndex)
        // A position between cues yields an empty string, which clears the overlay.
        val text = if (cue != null && sec in cue.startSec..cue.endSec) cue.text else ""
        if (text.isBlank()) {
            overlay.text = ""
        } else {
            overlay.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    }

    fun release() {
        // Bumped before shutdown so any result already posted from the executor discards itself.
        loadGeneration++
        executor.shutdownNow()
        clearOverlay()
    }

    private fun clearOverlay() {
        // A load still running for the track that was on no longer matches and is dropped.
        loadGeneration++
        cues = emptyList()
        cueIndex = 0
        overlay.text = ""
        overlay.visibility = View.GONE
    }

    private fun loadTrack(trackIndex: Int) {
        // An out-of-range index does nothing and keeps the current cues.
        val track = tracks.getOrNull(trackIndex - 1) ?: return
        val generation = ++loadGeneration
        // Posted so the view is changed on its own thread.
        overlay.post {
            overlay.visibility = View.VISIBLE
            overlay.text = ""
        }
        executor.execute {
            try {
                val parsed = parseSubtitles(fetchText(track.url))
                overlay.post {
                    // A newer selection, clear or release has happened meanwhile; its state is
                    // kept.
                    if (generation != loadGeneration) return@post
                    cues = parsed
                    cueIndex = 0
                    // A track with no cues hides the overlay, which also makes update return
                    // early.
                    overlay.visibility = if (parsed.isEmpty()) View.GONE else View.VISIBLE
                }
            } catch (e: Exception) {
                // Also covers a URL that java.net.URL cannot parse.
                Log.e(TAG, "Failed to load subtitles: ${track.url}", e)
                overlay.post {
                    if (generation != loadGeneration) return@post
                    clearOverlay()
                }
            }
        }
    }

    private fun fetchText(url: String): String {
        // Web URLs go through the supplied factory; every other scheme goes through java.net.URL.
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            fetchTextWithExoSource(url)
        } else {
            URL(url).readBytes().toString(Charsets.UTF_8)
        }
    }

    private fun fetchTextWithExoSource(url: String): String {
        val dataSource = dataSourceFactory().createDataSource()
        return try {
            dataSource.open(DataSpec(Uri.parse(url)))
            val buffer = ByteArray(8192)
            val output = ByteArrayOutputStream()
            while (true) {
                val read = dataSource.read(buffer, 0, buffer.size)
                // Besides end of input, a read of 0 carries no bytes, so the loop reads again.
                if (read == C.RESULT_END_OF_INPUT) break
                if (read <= 0) continue
                output.write(buffer, 0, read)
            }
            // Decoded only after all bytes arrive, so multi-byte characters split across reads
            // stay intact.
            output.toString(Charsets.UTF_8.name())
        } finally {
            // Runs even when open or read throws.
            dataSource.close()
        }
    }

    private fun parseSubtitles(text: String): List<Cue> {
        val content = text.replace("\r", "")
        // A playlist is detected by its tags anywhere in the text, not only on the first line.
        if (content.contains("#EXTM3U") || content.contains("#EXTINF")) {
            return parseHlsPlaylistSubtitles(content)
        }
        // Cues are separated by blank lines; with \r removed this also works for CRLF text.
        val blocks = content.split("\n\n")
        val parsed = mutableListOf<Cue>()
        blocks.forEach { block ->
            if (!block.contains("-->")) return@forEach
            val lines = block.split('\n').filter { it.isNotBlank() }
            if (lines.isEmpty()) return@forEach
            // Lines before the time line, such as a cue number or identifier, are ignored.
            val timeLineIndex = lines.indexOfFirst { it.contains("-->") }
            if (timeLineIndex < 0) return@forEach
            val timeline = lines[timeLineIndex]
            val body = lines.drop(timeLineIndex + 1)
            if (body.isEmpty()) return@forEach
            val parts = timeline.split("-->")
            if (parts.size < 2) return@forEach
            val start = parseTimecode(parts[0].trim())
            val end = parseTimecode(parts[1].trim())
            // Tags are stripped per line, then the lines are rejoined with <br> so update shows
            // them as separate lines.
            val rawText = body.joinToString("<br>") { stripTags(it) }
            // Zero-length and reversed timings are dropped, including two unparsable times that
            // both become 0.0.
            if (end > start) {
                parsed.add(Cue(start, end, rawText))
            }
        }
        // update's cursor walk relies on cues sorted by start.
        return parsed.sortedBy { it.startSec }
    }

    /** Fetches every URL listed in the playlist and parses the combined text. */
    private fun parseHlsPlaylistSubtitles(playlist: String): List<Cue> {
        // Only absolute http/https URLs are picked up; relative paths in the playlist are not
        // matched.
        val entries = Regex("(https?://[^\\s\"']+)", RegexOption.IGNORE_CASE)
            .findAll(playlist)
            .map { it.groupValues[1] }
            .toList()
        if (entries.isEmpty()) return emptyList()
        // The fetched texts are joined with newlines and parsed as one document.
        return buildString {
            entries.forEach {
                append(fetchText(it))
                append('\n')
            }
        }.let { parseSubtitles(it) }
    }

    /**
     * Other HTML entities are left for HtmlCompat to decode in update.
     */
    private fun stripTags(line: String): String =
        line.trim().replace(Regex("<[^>]+>"), "").replace("&nbsp;", " ")

    private fun parseTimecode(raw: String): Double {
        // Drops anything after the first space, such as cue settings after the end time.
        val time = raw.split(' ').first().trim()
        val parts = time.split(':')
        // Accepts a comma or a dot before the fraction. Example: "00:01:02,500" gives 0*3600 +
        // 1*60 + 2.5 = 62.5 s, and "01:02.500" gives the same.
        val seconds = parts.last().replace(',', '.').toDoubleOrNull() ?: 0.0
        return when (parts.size) {
            // A field that fails to parse counts as 0.
            3 -> (parts[0].toIntOrNull() ?: 0) * 3600.0 + (parts[1].toIntOrNull() ?: 0) * 60.0 + seconds
            2 -> (parts[0].toIntOrNull() ?: 0) * 60.0 + seconds
            else -> seconds
        }
    }

    companion object {
        private const val TAG = ""
        /**
         * Entries may be [name, url] arrays or objects with url and title or name; other entries
         * and those with a blank url are skipped.
         */
        fun parseTracksJson(json: JSONArray?): List<Track> {
            if (json == null) return emptyList()
            val list = mutableListOf<Track>()
            for (i in 0 until json.length()) {
                val item = json.opt(i) ?: continue
                when (item) {
                    is JSONArray -> {
                        // Default names use the entry's position in the JSON, so skipped entries
                        // leave gaps in the numbering.
                        val name = item.optString(0).ifBlank { "Track ${i + 1}" }
                        val url = item.optString(1)
                        if (url.isNotBlank()) list.add(Track(name, url))
                    }
                    is JSONObject -> {
                        // title is preferred, then name, then the default.
                        val name = item.optString("title", item.optString("name", "Track ${i + 1}"))
                        val url = item.optString("url")
                        if (url.isNotBlank()) list.add(Track(name, url))
                    }
                }
            }
            return list
        }
    }
}
