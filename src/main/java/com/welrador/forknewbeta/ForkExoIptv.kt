/*
 * Parses IPTV programme-guide and catch-up fields from JSON into immutable data, turns that data
 * into three overlay text lines, and builds and reads archive stream URLs. parseEpgInfo produces
 * the EpgInfo that buildIptvLines formats. sessionFromBridge renames bridge keys into the ones
 * parseSession reads, and the resulting Session drives the timeline math that converts between
 * player position, Unix seconds and a 0..1 fraction of the catch-up window. buildArchiveUrl writes
 * utc/lutc query parameters, which parseArchiveTimestamp reads back and stripArchiveTimeParams
 * removes.
 */
package com.welrador.forknewbeta

import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.abs

/**
 * Данные EPG и архив IPTV.
 */
internal object ForkExoIptv {
    
    /**
     * Snapshot of the current programme; parseEpgInfo clamps both times to zero or more, clamps
     * progress to 0..100 and turns a blank label or detail into null.
     */
    data class EpgNow(
        val title: String,
        val curTimeSec: Int,
        val totalTimeSec: Int,
        val progressPercent: Int,
        val remainingLabel: String?,
        val detail: String?,
    )
    
    /**
     * Built only by parseEpgInfo, which always sets isIptv to true; blank optional strings become
     * null, while currentTitle and currentDetail stay as possibly empty strings.
     */
    data class EpgInfo(
        val isIptv: Boolean,
        val channelTitle: String,
        val programTitleHtml: String?,
        val descriptionHtml: String?,
        val epgNow: EpgNow?,
        val epgStartSec: Long,
        val currentTitle: String,
        val currentDetail: String,
        val nextTime: String?,
        val nextTitle: String?,
        val catchup: String?,
        val catchupSource: String?,
        val catchupDays: Int,
        val sourceUrl: String?,
        val isArchive: Boolean,
        val arcCurTime: Long,
    )
    
    /** Состояние архива относительно live edge. */
    data class Session(
        val catchup: String,
        val catchupSource: String?,
        val catchupDays: Int,
        val sourceUrl: String,
        /** Текущий поток — архивный (#archive / utc). */
        var archiveMode: Boolean,
        /** Unix sec начала текущего архивного плейбека; 0 = live. */
        var archiveTimestampSec: Long,
        /** Сдвиг начала архива относительно текущего времени, сек. */
        var archiveOffsetSec: Long,
    ) {
        /**
         * Archive playback needs both a positive day count and a non-blank base URL.
         */
        val canArchive: Boolean get() = catchupDays > 0 && sourceUrl.isNotBlank()
        /**
         * Lambda property declared in the class body, so equals and copy ignore it; with 3 days
         * and nowSec 1_000_000 the window starts at 1_000_000 - 259_200 = 740_800.
         */
        val archiveWindowStartSec: (Long) -> Long = { nowSec -> nowSec - catchupDays * 86400L }
    }
    
    /**
     * Ready-to-show overlay text; the nullable parts are null rather than blank.
     */
    data class IptvLines(
        val line1Channel: String,
        val line1Resolution: String?,
        val line2Prefix: String,
        val line2Detail: String?,
        val line3Next: String?,
    )
    
    /**
     * The [?&] prefix stops "lutc=" from matching the utc pattern, because the character before
     * "utc" there is "l".
     */
    private val utcParamPattern = Pattern.compile("[?&]utc=(\\d+)", Pattern.CASE_INSENSITIVE)
    private val lutcParamPattern = Pattern.compile("[?&]lutc=(\\d+)", Pattern.CASE_INSENSITIVE)
    
    fun buildIptvLines(
        info: EpgInfo,
        resolution: String?,
        archiveLabel: String?,
    ): IptvLines {
        val nowSec = System.currentTimeMillis() / 1000L
        /**
         * An explicit start wins; otherwise it is derived from elapsed time, e.g. now 10_000 and
         * curTimeSec 600 give 9_400; 0 means no clock is shown.
         */
        val epgStartSec = when {
            info.epgStartSec > 0L -> info.epgStartSec
            info.epgNow != null -> nowSec - info.epgNow.curTimeSec
            else -> 0L
        }
        /**
         * Top-level fields take priority, and the epgnow values fill in only when those are blank.
         */
        val currentTitle = info.currentTitle.ifBlank { info.epgNow?.title ?: "" }
        val currentDetail = info.currentDetail.ifBlank { info.epgNow?.detail ?: "" }
        /**
         * The archive label follows the channel name after two spaces.
         */
        val line1 = buildString {
            append(info.channelTitle.trim())
            if (!archiveLabel.isNullOrBlank()) {
                append("  ")
                append(archiveLabel)
            }
        }
        val line2Prefix = when {
            // trim drops the trailing spaces when the title is empty, leaving just the clock.
            epgStartSec > 0L -> "${formatArchiveClock(epgStartSec)}  $currentTitle".trim()
            else -> currentTitle.trim()
        }
        /**
         * Gives time plus title, or the title alone, or null; a time without a title is dropped.
         */
        val line3 = when {
            !info.nextTime.isNullOrBlank() && !info.nextTitle.isNullOrBlank() ->
                "${info.nextTime.trim()}  ${info.nextTitle.trim()}"
            !info.nextTitle.isNullOrBlank() -> info.nextTitle.trim()
            else -> null
        }
        return IptvLines(
            line1Channel = line1,
            line1Resolution = resolution?.takeIf { it.isNotBlank() },
            line2Prefix = line2Prefix.ifBlank { currentTitle },
            line2Detail = currentDetail.takeIf { it.isNotBlank() },
            line3Next = line3?.takeIf { it.isNotBlank() },
        )
    }
    
    fun parseEpgInfo(json: JSONObject?): EpgInfo? {
        // A missing, zero or negative is_iptv means the JSON is not an IPTV item, so null is
        // returned.
        if (json == null || json.optInt("is_iptv", 0) <= 0) return null
        val epgNowObj = json.optJSONObject("epgnow")
        val epgNow = epgNowObj?.let { o ->
            EpgNow(
                title = o.optString("title").trim(),
                curTimeSec = o.optInt("curTime", 0).coerceAtLeast(0),
                totalTimeSec = o.optInt("totalTime", 0).coerceAtLeast(0),
                progressPercent = o.optInt("cur", 0).coerceIn(0, 100),
                remainingLabel = o.optString("time").trim().takeIf { it.isNotBlank() },
                detail = o.optString("detail").trim().takeIf { it.isNotBlank() },
            )
        }
        return EpgInfo(
            isIptv = true,
            channelTitle = json.optString("channel_title").trim(),
            programTitleHtml = json.optString("epg_title_html").trim().takeIf { it.isNotBlank() },
            descriptionHtml = json.optString("epg_desc_html").trim().takeIf { it.isNotBlank() },
            epgNow = epgNow,
            epgStartSec = json.optLong("epg_start_sec", 0L).coerceAtLeast(0L),
            currentTitle = json.optString("epg_current_title").trim(),
            currentDetail = json.optString("epg_current_detail").trim(),
            nextTime = json.optString("epg_next_time").trim().takeIf { it.isNotBlank() },
            nextTitle = json.optString("epg_next_title").trim().takeIf { it.isNotBlank() },
            catchup = json.optString("catchup").trim().takeIf { it.isNotBlank() },
            catchupSource = json.optString("catchup_source").trim().takeIf { it.isNotBlank() },
            catchupDays = absCatchupDays(json.opt("catchup_days")).coerceAtLeast(0),
            sourceUrl = json.optString("source_url").trim().takeIf { it.isNotBlank() },
            isArchive = json.optInt("is_arc", 0) != 0,
            arcCurTime = json.optLong("arc_cur_time", 0L).coerceAtLeast(0L),
        )
    }
    
    @Throws(JSONException::class)
    fun sessionFromBridge(
        json: JSONObject?,
        playUrl: String,
        nowSec: Long,
    ): Session? {
        if (json == null || json.optInt("is_iptv", 0) <= 0) return null
        // Copies bridge values under the keys parseSession reads: catchup defaults to "shift",
        // days default to 3, and source_url is also stored as stream_url. put may throw
        // JSONException.
        val parseJson = JSONObject().apply {
            put("catchup", json.optString("catchup", "shift"))
            put("catchup_source", json.optString("catchup_source"))
            put("catchup_days", json.optInt("catchup_days", 3))
            put("source_url", json.optString("source_url"))
            put("stream_url", json.optString("source_url"))
            val arc = json.optLong("arc_cur_time", 0L)
            if (arc > 0L) put("arcCurTime", arc)
            if (json.optInt("is_arc", 0) != 0 && arc > 0L) {
                put("arcCurTime", arc)
            }
        }
        return parseSession(parseJson, playUrl, nowSec)
    }
    
    fun parseSession(
        element: JSONObject,
        playUrl: String,
        nowSec: Long,
    ): Session {
        // Blank catchup falls back to "shift", which buildArchiveUrl handles in its utc/lutc
        // branch.
        val catchup = element.optString("catchup").trim().ifBlank { "shift" }
        // Accepts both the underscore and the hyphen key spelling; blank becomes null.
        val catchupSource = element.optString("catchup_source").trim()
            .ifBlank { element.optString("catchup-source").trim() }
            .ifBlank { null }
        // A missing, zero or unparsable day count becomes 3.
        val catchupDays = absCatchupDays(element.opt("catchup_days"))
            .takeIf { it > 0 }
            ?: 3
        // Takes the first non-blank of source_url, stream_url and playUrl.
        val sourceUrl = sequenceOf(
            element.optString("source_url"),
            element.optString("stream_url"),
            playUrl,
        ).firstOrNull { it.isNotBlank() } ?: playUrl
        val arcCur = element.optLong("arcCurTime", 0L).takeIf { it > 0L }
        val tsFromUrl = parseArchiveTimestamp(playUrl)
        // Archive start priority is arcCurTime, then utc in playUrl, then 0 for live.
        val timestampSec = arcCur ?: tsFromUrl ?: 0L
        // A "#archive" marker alone also sets archive mode, even when the timestamp is 0.
        val archiveMode = timestampSec > 0L || playUrl.contains("#archive", true) || tsFromUrl != null
        // Negative for past starts, e.g. timestamp 9_000 at now 10_000 gives -1_000.
        val offset = if (timestampSec > 0L) timestampSec - nowSec else 0L
        return Session(
            catchup = catchup,
            catchupSource = catchupSource,
            catchupDays = catchupDays,
            sourceUrl = stripArchiveTimeParams(sourceUrl),
            archiveMode = archiveMode,
            archiveTimestampSec = timestampSec,
            archiveOffsetSec = offset,
        )
    }
    
    fun buildArchiveUrl(
        baseUrl: String,
        utcStartSec: Long,
        catchup: String,
        catchupSource: String?,
        nowSec: Long,
    ): String {
        val utc = utcStartSec.coerceAtLeast(0L)
        val cat = catchup.ifBlank { "shift" }
        val src = catchupSource.orEmpty()
        // Seconds back from now, e.g. now 10_000 and start 7_000 give 3_000; a future start gives
        // 0.
        val offset = (nowSec - utc).coerceAtLeast(0L)
        return when {
            // The template replaces the whole URL; "default" or "append" with a blank template
            // falls through to the utc/lutc branch.
            cat == "default" && src.isNotBlank() ->
                src.replace("\${start}", utc.toString())
                    .replace("\${timestamp}", nowSec.toString())
                    .replace("\${offset}", offset.toString())
            cat == "append" && src.isNotBlank() ->
                "$baseUrl${src.replace("\${start}", utc.toString())
                    .replace("\${timestamp}", nowSec.toString())
                    .replace("\${offset}", offset.toString())}"
            cat == "flussonic" || cat == "fs" || cat == "flussonic-hls" ->
                Regex("([^?]*/)([^?]*?)(\\.|\\?|$)(.*)").replace(baseUrl) { m ->
                    "${m.groupValues[1]}${m.groupValues[2]}-$utc-10800${m.groupValues[3]}${m.groupValues[4]}"
                }
            else -> {
                val clean = stripArchiveTimeParams(baseUrl)
                val sep = if (clean.contains("?")) "&" else "?"
                "$clean${sep}utc=$utc&lutc=$nowSec"
            }
        }
    }
    
    fun parseArchiveTimestamp(url: String): Long? {
        val m = utcParamPattern.matcher(url)
        // Only the first utc parameter counts; non-numeric, overflowing or zero values give null.
        if (m.find()) m.group(1)?.toLongOrNull()?.takeIf { it > 0L }?.let { return it }
        return null
    }
    
    fun stripArchiveTimeParams(url: String): String {
        val q = url.indexOf('?')
        if (q < 0) return url
        val path = url.substring(0, q)
        val query = url.substring(q + 1)
        // Drops empty segments such as those from "&&", along with utc and lutc in any letter
        // case; if nothing is left, the "?" goes too.
        val kept = query.split('&').filter { part ->
            part.isNotBlank() &&
                !part.startsWith("utc=", ignoreCase = true) &&
                !part.startsWith("lutc=", ignoreCase = true)
        }
        return if (kept.isEmpty()) path else "$path?${kept.joinToString("&")}"
    }
    
    /** Доля таймлайна 0…1. */
    fun archiveTimelineFraction(session: Session, nowSec: Long, playerPositionSec: Long): Float {
        // With 1 day and now 100_000, the window starts at 13_600; a timestamp of 56_800 at player
        // position 0 gives 43_200 / 86_400 = 0.5.
        val start = session.archiveWindowStartSec(nowSec)
        val total = (nowSec - start).toFloat()
        // With zero catch-up days the window is empty, so this avoids a division by zero.
        if (total <= 0f) return 0f
        // A live session has timestamp 0, so the result clamps to 0.
        val posSec = session.archiveTimestampSec + playerPositionSec.coerceAtLeast(0L)
        return ((posSec - start) / total).coerceIn(0f, 1f)
    }
    
    fun archiveAbsoluteSec(session: Session, playerPositionSec: Long): Long =
        session.archiveTimestampSec + playerPositionSec.coerceAtLeast(0L)
    
    /** Пересчитать Unix-время попадания в окно по seek-fraction. */
    fun archiveUtcFromFraction(session: Session, nowSec: Long, fraction: Float): Long {
        // Inverse of archiveTimelineFraction: fraction 0.5 in the window above gives 13_600 +
        // 43_200 = 56_800; toLong truncates the fractional seconds.
        val start = session.archiveWindowStartSec(nowSec)
        val total = (nowSec - start).toFloat()
        return start + ((fraction.coerceIn(0f, 1f) * total).toLong())
    }
    
    /** Дата и время для epochSec. */
    fun formatArchiveDateTime(epochSec: Long): String =
        ForkExoWidgetsTime.formatEpochDateTime(epochSec)
    
    fun formatArchiveClock(epochSec: Long): String =
        ForkExoWidgetsTime.formatEpochClock(epochSec)
    
    fun formatEpgDuration(totalSec: Int): String {
        // Seconds below a minute are truncated: 3_725 gives "1:02", 1_500 gives "25", and zero or
        // negative gives "--:--".
        if (totalSec <= 0) return "--:--"
        val m = totalSec / 60
        val h = m / 60
        val mm = m % 60
        return if (h > 0) "%d:%02d".format(Locale.getDefault(), h, mm) else "%02d".format(Locale.getDefault(), mm)
    }
    
    private fun absCatchupDays(raw: Any?): Int {
        // Numbers are truncated by toInt, and strings that fail to parse count as 0.
        val n = when (raw) {
            is Number -> raw.toInt()
            is String -> raw.trim().toIntOrNull() ?: 0
            else -> 0
        }
        return abs(n)
    }
}
