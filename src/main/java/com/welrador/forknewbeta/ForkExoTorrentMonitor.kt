/*
 * Polls a stat endpoint derived from a torrent stream URL, plus an optional cache endpoint, and
 * turns their JSON into peer text, a bitrate string and five dot drawables handed to onUpdate on
 * the main thread. start() begins a loop in which the main-thread Handler hands a fetch to the
 * single-thread executor. The executor posts the result back and schedules the next round after
 * POLL_MS. The running flag, read on both threads, gates delivery and rescheduling, and stop()
 * clears it and drops pending posts. A failed stat fetch skips that update, while a failed cache
 * fetch only falls back to plain dots.
 */
package com.welrador.forknewbeta

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.welrador.forknewbeta.net.HttpHelper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ForkExoTorrentMonitor(
    private val context: Context,
    private val streamUrl: String,
    private val onUpdate: (Info) -> Unit
) {

    data class Info(
        val statText: String,
        val speedText: String,
        val dotDrawables: IntArray
    )

    private val handler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val client = HttpHelper.getOkHttpClient(2000)

    /**
     * Turns the playback URL into the stat URL, e.g. "...?link=abc&play" becomes
     * "...?link=abc&stat"; if neither marker is present the URL is used unchanged.
     */
    private val statUrl: String = streamUrl
        .replace("&preload", "&stat")
        .replace("&play", "&stat")

    /**
     * Takes the text after "link=" up to the next '&', e.g. "link=abc&play" gives "abc"; null when
     * there is no link parameter.
     */
    private val torrentHash: String? = run {
        val matcher = LINK_PATTERN.matcher(streamUrl)
        if (matcher.find()) matcher.group(1) else null
    }

    /**
     * substringBefore returns the whole string when "/stream/" is absent, so the equality check
     * leaves cacheUrl null in that case, as it does for a blank prefix or a missing hash.
     */
    private val cacheUrl: String? = run {
        torrentHash?.let {
            val base = streamUrl.substringBefore("/stream/")
            if (base.isNotBlank() && base != streamUrl) "$base/cache" else null
        }
    }

    private var running = false

    /**
     * start() does nothing unless both the "/stream/" path and a non-blank link value are present.
     */
    fun isTorrentStream(): Boolean {
        return streamUrl.contains("/stream/") && !torrentHash.isNullOrBlank()
    }

    fun placeholderInfo(): Info {
        return Info(
            statText = context.getString(
                R.string.fork_exo_stat_placeholder,
                context.getString(R.string.fork_exo_connected_seeds)
            ),
            speedText = context.getString(R.string.fork_exo_speed_unknown),
            dotDrawables = IntArray(DOT_COUNT) { R.drawable.fork_exo_cache_dot }
        )
    }

    fun start() {
        if (!isTorrentStream()) return
        running = true
        scheduleNext(0L)
    }

    fun stop() {
        running = false
        // Removes both pending poll triggers and pending result posts, so no onUpdate arrives
        // after stop() from anything still queued.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The next poll is scheduled only after the current fetch finishes, so fetches never overlap
     * and the gap is POLL_MS plus the fetch time.
     */
    private fun scheduleNext(delayMs: Long) {
        handler.postDelayed({
            if (!running) return@postDelayed
            executor.execute {
                val info = fetchInfo()
                handler.post {
                    if (running && info != null) {
                        onUpdate(info)
                    }
                }
                if (running) scheduleNext(POLL_MS)
            }
        }, delayMs)
    }

    private fun fetchInfo(): Info? {
        return try {
            // A null stat skips this round's update, but the loop keeps polling.
            val stat = fetchStat() ?: return null
            val dots = fetchCacheDots()
            buildInfo(stat, dots)
        } catch (e: Exception) {
            null
        }
    }

    private fun fetchStat(): JsonObject? {
        val request = Request.Builder()
            .url(statUrl)
            .get()
            .build()

        // Network exceptions thrown here propagate to the catch in fetchInfo.
        val response = client.newCall(request).execute()
        return try {
            if (!response.isSuccessful) return null
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) return null
            JsonParser.parseString(body).asJsonObject
        } finally {
            response.close()
        }
    }

    /**
     * Sends {"action":"get","hash":...}; any failure returns default dots so the stat text still
     * updates.
     */
    private fun fetchCacheDots(): IntArray {
        val hash = torrentHash ?: return defaultDots()
        val url = cacheUrl ?: return defaultDots()

        val payload = JsonObject().apply {
            addProperty("action", "get")
            addProperty("hash", hash)
        }.toString()
        val request = Request.Builder()
            .url(url)
            .post(payload.toRequestBody(JSON_MEDIA))
            .build()

        return try {
            val response = client.newCall(request).execute()
            val cache = try {
                // These early returns still run the finally block, so the response is closed.
                if (!response.isSuccessful) return defaultDots()
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return defaultDots()
                JsonParser.parseString(body).asJsonObject
            } finally {
                response.close()
            }
            parseCacheDots(cache)
        } catch (e: Exception) {
            defaultDots()
        }
    }

    private fun parseCacheDots(cache: JsonObject): IntArray {
        val readers = cache.getAsJsonArray("Readers") ?: return defaultDots()
        if (readers.size() == 0) return defaultDots()
        val reader = readers[0].asJsonObject
        val readerPos = reader.get("Reader")?.asInt ?: return defaultDots()
        val readerEnd = reader.get("End")?.asInt ?: return defaultDots()
        val pieces = cache.getAsJsonArray("Pieces") ?: return defaultDots()
        // Clamped to 1 so the divisions below never divide by zero when End is not after Reader.
        val totalPieces = (readerEnd - readerPos).coerceAtLeast(1)

        // Count contiguous completed pieces from the reader position onward
        var completed = 0
        var pos = readerPos
        // Stops at the first piece that is incomplete, lacks "Completed", or lies past the end of
        // the Pieces array.
        while (pos < readerEnd && pos < pieces.size()) {
            val piece = pieces[pos].asJsonObject
            val done = piece.get("Completed")?.asBoolean ?: break
            if (!done) break
            completed++
            pos++
        }

        val progressPct = (completed.toFloat() / totalPieces) * 100f
        // Example: Reader 100, End 110, six completed gives 60 percent, so dot 0 is yellow, and
        // round(0.6 * 5) = 3 makes dots 1 to 3 active and dot 4 plain.
        val filledDots = Math.round((completed.toFloat() / totalPieces) * DOT_COUNT)

        // First dot shows the overall health colour, the rest show progress
        return IntArray(DOT_COUNT) { index ->
            val active = filledDots >= index
            // Dot 0 ignores filledDots and is green above 80 percent, yellow from 40 to 80, and
            // red below 40.
            when (index) {
                0 -> when {
                    progressPct > 80f -> R.drawable.fork_exo_cache_dot_green
                    progressPct >= 40f -> R.drawable.fork_exo_cache_dot_yellow
                    else -> R.drawable.fork_exo_cache_dot_red
                }
                else -> when {
                    active -> R.drawable.fork_exo_cache_dot_active
                    else -> R.drawable.fork_exo_cache_dot
                }
            }
        }
    }

    private fun buildInfo(stat: JsonObject, dots: IntArray): Info {
        val activePeers = stat.get("active_peers")?.asInt ?: 0
        val totalPeers = stat.get("total_peers")?.asInt ?: 0
        val connectedSeeders = stat.get("connected_seeders")?.asInt ?: 0
        // download_speed is read as bytes per second and multiplied by 8 to get bits.
        val downloadSpeedBytes = stat.get("download_speed")?.asLong ?: 0L
        val speedBitsPerSecond = downloadSpeedBytes * 8

        // Renders, for example, "3 / 12 • 2 " followed by the seeds label; missing fields show as
        // 0.
        val statText = "$activePeers / $totalPeers • $connectedSeeders ${context.getString(R.string.fork_exo_connected_seeds)}"

        return Info(
            statText = statText,
            speedText = formatBitrate(speedBitsPerSecond),
            dotDrawables = dots
        )
    }

    private fun defaultDots(): IntArray {
        return IntArray(DOT_COUNT) { R.drawable.fork_exo_cache_dot }
    }

    /**
     * Uses 1024 steps: 2,097,152 bits/s gives 2048 kbps, which is passed as 2.0 to the Mbps
     * string; zero or negative speeds show the unknown text.
     */
    private fun formatBitrate(bitsPerSec: Long): String {
        if (bitsPerSec <= 0) return context.getString(R.string.fork_exo_speed_unknown)
        val kbps = bitsPerSec / 1024.0
        return if (kbps >= 1024) {
            context.getString(R.string.fork_exo_speed_mbps, kbps / 1024.0)
        } else {
            context.getString(R.string.fork_exo_speed_kbps, kbps)
        }
    }

    companion object {
        private const val POLL_MS = 2000L
        private const val DOT_COUNT = 5
        private val LINK_PATTERN = Pattern.compile("link=([^&]+)")
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
