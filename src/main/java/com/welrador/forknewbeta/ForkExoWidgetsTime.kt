/*
 * Supplies the player clock and formats epoch times, shifted by a whole-hour region offset. The
 * time base comes from a timestamp read from Fork's JavaScript, from a supplied internet time, or
 * from the device clock. It advances with elapsedRealtime, so changes to the device clock do not
 * move it. configure sets the base and then asks Fork for a fresher timestamp. While the Fork
 * clock is in use, syncTimestamp accepts only newer timestamps.
 */
package com.welrador.forknewbeta

import android.os.SystemClock
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONTokener

/** Время JTV для часов в плеере. */
internal object ForkExoWidgetsTime {

    /**
     * The script returns "timestamp,region" as one string, with 0 for any unparsable part and
     * "0,0" on error.
     */
    private const val FORK_CLOCK_JS =
        "(function(){try{var ts=parseInt(T.timestamp,10)||0;var jtv=0;try{jtv=parseInt(maJor.params.get('JTVRegion'),10)||0;}catch(e){}return ts+','+jtv;}catch(e){return '0,0';}})()"

    private var baseInetTimeMs = 0L
    private var baseElapsedMs = 0L
    private var jtvRegionHours = 0
    private var lastTimestampSec = 0L
    private var useForkClock = false

    fun configure(jtvRegionHours: Int, timestampSec: Long = 0L, inetTimeMs: Long = 0L) {
        this.jtvRegionHours = jtvRegionHours
        when {
            timestampSec > 0L -> syncTimestamp(timestampSec, jtvRegionHours)
            // Unlike syncTimestamp, this path does not shift the base by the device zone offset.
            inetTimeMs > 0L -> {
                baseInetTimeMs = inetTimeMs
                baseElapsedMs = SystemClock.elapsedRealtime()
                lastTimestampSec = inetTimeMs / 1000L
                useForkClock = true
            }
            else -> useForkClock = false
        }
        requestFromFork()
    }

    fun requestFromFork(onUpdated: (() -> Unit)? = null) {
        ForkExoJsBridge.evalResult(FORK_CLOCK_JS) { raw ->
            val parts = jsString(raw).split(',')
            val timestamp = parts.getOrNull(0)?.toLongOrNull() ?: 0L
            val jtvRegion = parts.getOrNull(1)?.toIntOrNull()
            if (timestamp > 0L) {
                syncTimestamp(timestamp, jtvRegion)
            }
            onUpdated?.invoke()
        }
    }

    fun syncTimestamp(timestampSec: Long, jtvRegionHours: Int? = null) {
        // The region is applied even when the timestamp is then rejected.
        jtvRegionHours?.let { this.jtvRegionHours = it }
        if (timestampSec <= 0L) {
            return
        }
        // Не откатываем часы назад и не пересинхронизируем на том же timestamp.
        if (useForkClock && timestampSec < lastTimestampSec) {
            return
        }
        if (useForkClock && timestampSec == lastTimestampSec) {
            return
        }
        lastTimestampSec = timestampSec
        val timestampMs = timestampSec * 1000L
        // Subtracting the device zone offset makes Calendar, which adds it back, show the
        // timestamp's UTC clock fields: timestamp 3600 with region 3 displays 04:00 in any zone.
        baseInetTimeMs = timestampMs - TimeZone.getDefault().getOffset(timestampMs)
        baseElapsedMs = SystemClock.elapsedRealtime()
        useForkClock = true
    }

    fun formatNow(): String {
        val nowMs = (if (useForkClock) {
            baseInetTimeMs + (SystemClock.elapsedRealtime() - baseElapsedMs)
        } else {
            System.currentTimeMillis()
        }) + jtvRegionHours * 3600_000L
        val calendar = Calendar.getInstance(Locale.getDefault())
        calendar.timeInMillis = nowMs
        return String.format(
            Locale.getDefault(),
            "%02d:%02d",
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
        )
    }

    fun formatEpochClock(epochSec: Long): String {
        if (epochSec <= 0L) {
            return "--:--"
        }
        val calendar = Calendar.getInstance(Locale.getDefault())
        calendar.timeInMillis = epochToDisplayMs(epochSec)
        return String.format(
            Locale.getDefault(),
            "%02d:%02d",
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
        )
    }

    fun formatEpochDateTime(epochSec: Long): String {
        if (epochSec <= 0L) {
            return "--"
        }
        val calendar = Calendar.getInstance(Locale.getDefault())
        calendar.timeInMillis = epochToDisplayMs(epochSec)
        return String.format(
            Locale.getDefault(),
            "%02d.%02d.%04d %02d:%02d",
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
        )
    }

    private fun epochToDisplayMs(epochSec: Long): Long {
        val timestampMs = epochSec * 1000L
        return timestampMs - TimeZone.getDefault().getOffset(timestampMs) + jtvRegionHours * 3600_000L
    }

    private fun jsString(result: String?): String {
        // Bridge results are JSON values, so a quoted string literal decodes to its contents; text
        // that fails to parse only loses its surrounding quotes.
        if (result.isNullOrBlank() || result == "null") {
            return ""
        }
        return try {
            JSONTokener(result).nextValue()?.toString().orEmpty()
        } catch (_: Exception) {
            result.trim('"')
        }
    }
}
