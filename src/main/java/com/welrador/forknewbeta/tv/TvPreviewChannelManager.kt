/*
 * Keeps the launcher's preview channels whose internal provider id starts with "fork_" in step
 * with a TvPreviewFeed, and tracks their launcher row ids in SharedPreferences. syncFeed takes a
 * lock shared across the process, merges duplicate channels, and deletes channels the feed no
 * longer lists. Then, for each feed channel, it reuses or publishes a channel and replaces its
 * programs wholesale. The map from provider id to row id is stored as one JSON string, which falls
 * back to the older single-id key (for the popular channel) when the string is absent. Flags
 * recording that a channel was asked to become browsable are kept as separate boolean keys per
 * provider id.
 */
package com.welrador.forknewbeta.tv

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.tvprovider.media.tv.PreviewChannel
import androidx.tvprovider.media.tv.PreviewChannelHelper
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import com.welrador.forknewbeta.MainActivity
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

/**
 * Публикует fork-каналы и их программы на главном экране TV. Обратная совместимость: [getSavedChannelId].
 */
class TvPreviewChannelManager(private val context: Context) {

    companion object {
        private const val TAG = "TvPreviewChannelManager"
        /**
         * Lives in the companion, so every instance shares one lock, and two managers built on
         * different Contexts still cannot sync at the same time.
         */
        private val syncLock = ReentrantLock()
        /**
         * Only the row id and provider id are read from program queries: removeStalePrograms needs
         * both, while clearChannelPrograms uses only the id.
         */
        private val PROJECTION = arrayOf(
            "_id",
            "internal_provider_id",
        )
    }

    private val helper = PreviewChannelHelper(context)
    private val prefs: SharedPreferences =
        context.getSharedPreferences(TvPreviewConstants.PREFS_NAME, Context.MODE_PRIVATE)

    /** Удаляет все fork-каналы в лаунчере и сбрасывает локальные id. */
    fun resetAllForkChannels() {
        // If this fails midway, channels already deleted stay deleted, and the preference cleanup
        // below still runs.
        try {
            helper.allChannels.forEach { channel ->
                val providerId = channel.internalProviderId ?: return@forEach
                if (providerId.startsWith("fork_")) {
                    helper.deletePreviewChannel(channel.id)
                    Log.i(TAG, "Deleted preview channel providerId=$providerId id=${channel.id}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to delete fork preview channels", e)
        }
        // Both the JSON map and the single-id key are cleared, so readChannelIdMap returns an
        // empty object afterwards.
        prefs.edit()
            .remove(TvPreviewConstants.KEY_CHANNEL_IDS)
            .remove(TvPreviewConstants.KEY_CHANNEL_ID)
            .apply()
        // Browsable flags are removed only for the known provider ids; flags stored under any
        // other id remain.
        TvPreviewConstants.KNOWN_CHANNEL_IDS.forEach { providerId ->
            prefs.edit().remove(browsableKey(providerId)).apply()
        }
    }

    /**
     * Returns true when at least one feed channel got a row id and had its programs published. An
     * empty feed returns false without touching the launcher.
     */
    fun syncFeed(feed: TvPreviewFeed): Boolean {
        syncLock.withLock {
            return syncFeedLocked(feed)
        }
    }

    private fun syncFeedLocked(feed: TvPreviewFeed): Boolean {
        if (feed.channels.isEmpty()) {
            return false
        }

        // Dedupe runs first so that the saved map points at one surviving row per provider id
        // before orphans are removed and before ensureChannel reads the map.
        dedupeForkChannels()

        val activeProviderIds = feed.channels.map { it.id }.toSet()
        // Example: a feed listing only fork_popular causes an existing fork_watching channel to be
        // deleted and dropped from the map.
        cleanupOrphanForkChannels(activeProviderIds)

        var published = false
        for (channelData in feed.channels) {
            val channelId = ensureChannel(channelData)
            // A channel that could be neither found nor published is skipped, and the remaining
            // channels still sync.
            if (channelId == null) {
                continue
            }
            publishPrograms(channelId, channelData.programs)
            published = true
        }

        // The last-sync timestamp is written only when something was published.
        if (published) {
            prefs.edit().putLong(TvPreviewConstants.KEY_LAST_SYNC, System.currentTimeMillis()).apply()
        }
        return published
    }

    /** Убирает дубликаты каналов с одинаковым internalProviderId (до publish нового списка). */
    private fun dedupeForkChannels() {
        try {
            val byProvider = mutableMapOf<String, MutableList<Long>>()
            helper.allChannels.forEach { channel ->
                val providerId = channel.internalProviderId ?: return@forEach
                if (!providerId.startsWith("fork_")) {
                    return@forEach
                }
                // Row ids are collected in the order allChannels returns them, and the first one
                // for each provider is the one kept.
                byProvider.getOrPut(providerId) { mutableListOf() }.add(channel.id)
            }
            // Example: fork_popular on rows 7 and 12 leaves 7 in the map and deletes row 12. The
            // id is saved even for providers with a single row, so the map is realigned with the
            // launcher on every sync.
            byProvider.forEach { (providerId, ids) ->
                val canonical = ids.first()
                saveChannelId(providerId, canonical)
                ids.drop(1).forEach { extraId ->
                    helper.deletePreviewChannel(extraId)
                    Log.i(TAG, "Removed duplicate channel $providerId id=$extraId")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to dedupe fork channels", e)
        }
    }

    private fun cleanupOrphanForkChannels(activeProviderIds: Set<String>) {
        // Channels with no provider id, or with one outside the fork_ prefix, are never touched.
        try {
            helper.allChannels.forEach { channel ->
                val providerId = channel.internalProviderId ?: return@forEach
                if (!providerId.startsWith("fork_")) {
                    return@forEach
                }
                if (providerId !in activeProviderIds) {
                    helper.deletePreviewChannel(channel.id)
                    removeChannelId(providerId)
                    Log.i(TAG, "Removed orphan channel $providerId")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to cleanup orphan channels", e)
        }
    }

    /**
     * Lookup order: first the saved id if that channel still exists, then a launcher channel with
     * the same provider id (saved for next time), then a newly published channel. The result is
     * null only when publishing throws.
     */
    private fun ensureChannel(channelData: TvPreviewChannelData): Long? {
        val existingId = getChannelId(channelData.id)
        // A saved id whose channel is gone fails channelExists and falls through to the lookups
        // below.
        if (existingId > 0L && channelExists(existingId)) {
            return existingId
        }

        val byProviderId = findChannelByProviderId(channelData.id)
        if (byProviderId != null) {
            saveChannelId(channelData.id, byProviderId)
            return byProviderId
        }

        return try {
            // The channel's app link opens MainActivity with the leanback launcher category.
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            }

            // A blank description is replaced with a fixed default text.
            val channel = PreviewChannel.Builder()
                .setDisplayName(channelData.displayName)
                .setDescription(
                    channelData.description.ifBlank { "Рекомендации Fork browser" },
                )
                .setInternalProviderId(channelData.id)
                .setLogo(TvPreviewLogo.channelLogoBitmap())
                .setAppLinkIntent(launchIntent)
                .build()

            // The returned row id is saved at once, so the next sync takes the fast path in
            // ensureChannel.
            val channelId = helper.publishChannel(channel)
            saveChannelId(channelData.id, channelId)
            Log.i(TAG, "Published preview channel ${channelData.id} id=$channelId")
            channelId
        } catch (e: Exception) {
            Log.e(TAG, "Failed to publish preview channel ${channelData.id}", e)
            null
        }
    }

    private fun findChannelByProviderId(providerId: String): Long? {
        return try {
            // Any query failure is treated the same as no match.
            helper.allChannels.firstOrNull { it.internalProviderId == providerId }?.id
        } catch (_: Exception) {
            null
        }
    }

    private fun channelExists(channelId: Long): Boolean {
        return try {
            // Any exception counts as a missing channel, which sends ensureChannel on to the
            // lookup or a new publish.
            helper.getPreviewChannel(channelId) != null
        } catch (_: Exception) {
            false
        }
    }

    private fun publishPrograms(channelId: Long, programs: List<TvPreviewProgramData>) {
        // The sort comes before distinctBy, so among programs sharing a playlist URL (or sharing
        // an id when the URL is blank) the lowest weight survives. Example: weights 5 and 2 with
        // the same URL keep the weight-2 program.
        val dedupedPrograms = programs.sortedBy { it.weight }
            .distinctBy { program -> program.playlistUrl.ifBlank { program.id } }

        // Every existing program is deleted before republishing, so each sync replaces the row's
        // content instead of updating it.
        clearChannelPrograms(channelId)
        val activeProviderIds = mutableSetOf<String>()

        dedupedPrograms.forEach { program ->
            activeProviderIds.add(program.id)
            try {
                val builder = PreviewProgram.Builder()
                    .setChannelId(channelId)
                    .setInternalProviderId(program.id)
                    .setTitle(program.title)
                    .setDescription(program.description)
                    .setWeight(program.weight)
                    .setIntentUri(buildDeepLink(program.playlistUrl))
                    .setType(mapProgramType(program.type))

                // Poster art and its aspect ratio are set only when the cache yields a URI;
                // otherwise the program has no poster.
                TvPreviewPosterCache.posterUriForProgram(context, program.id, program.posterUrl)?.let { posterUri ->
                    builder.setPosterArtUri(posterUri)
                    builder.setPosterArtAspectRatio(mapAspectRatio(program.posterAspectRatio))
                }

                helper.publishPreviewProgram(builder.build())
            } catch (e: Exception) {
                Log.e(TAG, "Failed to publish program ${program.id}", e)
            }
        }

        // A second pass over the channel deletes any program whose provider id is not in this
        // list.
        removeStalePrograms(channelId, activeProviderIds)
    }

    /** Удаляет все программы канала перед повторной публикацией. */
    private fun clearChannelPrograms(channelId: Long) {
        val programsUri = TvContractCompat.buildPreviewProgramsUriForChannel(channelId)
        try {
            // A null cursor deletes nothing; use closes the cursor even on exceptions.
            context.contentResolver.query(programsUri, PROJECTION, null, null, null)?.use { cursor ->
                val idColumn = cursor.getColumnIndex("_id")
                if (idColumn < 0) {
                    // Because use is inline, this return leaves clearChannelPrograms itself.
                    return
                }
                while (cursor.moveToNext()) {
                    helper.deletePreviewProgram(cursor.getLong(idColumn))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to clear preview programs for channel $channelId", e)
        }
    }

    private fun removeStalePrograms(channelId: Long, activeProviderIds: Set<String>) {
        val programsUri = TvContractCompat.buildPreviewProgramsUriForChannel(channelId)
        try {
            context.contentResolver.query(programsUri, PROJECTION, null, null, null)?.use { cursor ->
                val idColumn = cursor.getColumnIndex("_id")
                val providerColumn = cursor.getColumnIndex(
                    "internal_provider_id",
                )
                if (idColumn < 0 || providerColumn < 0) {
                    return
                }
                while (cursor.moveToNext()) {
                    // Rows without a provider id are kept.
                    val providerId = cursor.getString(providerColumn) ?: continue
                    if (providerId !in activeProviderIds) {
                        val rowId = cursor.getLong(idColumn)
                        helper.deletePreviewProgram(rowId)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to cleanup stale preview programs", e)
        }
    }

    private fun buildDeepLink(playlistUrl: String): Uri =
        Uri.parse("${TvPreviewConstants.DEEPLINK_SCHEME}://${TvPreviewConstants.DEEPLINK_HOST}")
            .buildUpon()
            .appendQueryParameter("url", playlistUrl)
            .build()

    /**
     * Matching ignores case, so "TV" maps to TV series; any unknown or empty type maps to movie.
     */
    private fun mapProgramType(type: String): Int =
        when (type.lowercase()) {
            "series", "tv", "tv_series" -> TvContractCompat.PreviewProgramColumns.TYPE_TV_SERIES
            "episode", "tv_episode" -> TvContractCompat.PreviewProgramColumns.TYPE_TV_EPISODE
            "clip" -> TvContractCompat.PreviewProgramColumns.TYPE_CLIP
            else -> TvContractCompat.PreviewProgramColumns.TYPE_MOVIE
        }

    /**
     * Unknown values fall back to 2:3; for example, "1:1" maps to 2:3.
     */
    private fun mapAspectRatio(ratio: String): Int =
        when (ratio.lowercase()) {
            "16:9", "16by9" -> TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9
            "4:3", "4by3" -> TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_4_3
            else -> TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3
        }

    /**
     * Returns -1 when the provider id has no saved row id.
     */
    fun getChannelId(providerId: String): Long =
        readChannelIdMap().optLong(providerId, -1L)

    /** Показывается ли канал на главном экране лаунчера. */
    fun isChannelBrowsable(channelId: Long): Boolean {
        // Non-positive ids are the "not saved" result of getChannelId and are never queried.
        if (channelId <= 0L) {
            return false
        }
        return try {
            // A null channel or any read failure yields false.
            helper.getPreviewChannel(channelId)?.isBrowsable == true
        } catch (e: Exception) {
            Log.w(TAG, "Unable to read browsable state for channelId=$channelId", e)
            false
        }
    }

    /** Canonical channel for launcher auto-browsable (popular channel). */
    fun getDefaultBrowsableChannelId(): Long =
        getChannelId(TvPreviewConstants.CHANNEL_ID_POPULAR)

    /** Обратная совместимость со старым кодом. */
    @Deprecated("Use getChannelId(TvPreviewConstants.CHANNEL_ID_POPULAR)")
    fun getSavedChannelId(): Long = getDefaultBrowsableChannelId()

    /**
     * Defaults to false for providers that were never marked.
     */
    fun wasBrowsableRequested(providerId: String): Boolean =
        prefs.getBoolean(browsableKey(providerId), false)

    fun markBrowsableRequested(providerId: String) {
        prefs.edit().putBoolean(browsableKey(providerId), true).apply()
    }

    private fun browsableKey(providerId: String): String =
        TvPreviewConstants.KEY_BROWSABLE_PREFIX + providerId

    /**
     * A stored map takes precedence. A string that is present but cannot be parsed yields an empty
     * map without falling back to the single-id key.
     */
    private fun readChannelIdMap(): JSONObject {
        val json = prefs.getString(TvPreviewConstants.KEY_CHANNEL_IDS, null)
        if (!json.isNullOrBlank()) {
            return try {
                JSONObject(json)
            } catch (_: Exception) {
                JSONObject()
            }
        }
        // The single-id key is mapped to the popular channel only when the JSON string is null or
        // blank.
        val legacyId = prefs.getLong(TvPreviewConstants.KEY_CHANNEL_ID, -1L)
        if (legacyId > 0) {
            return JSONObject().apply { put(TvPreviewConstants.CHANNEL_ID_POPULAR, legacyId) }
        }
        return JSONObject()
    }

    /**
     * Rewrites the whole JSON string. Once written, that string takes precedence, so the single-id
     * key is no longer read.
     */
    private fun saveChannelId(providerId: String, channelId: Long) {
        val map = readChannelIdMap()
        map.put(providerId, channelId)
        prefs.edit()
            .putString(TvPreviewConstants.KEY_CHANNEL_IDS, map.toString())
            .apply()
    }

    /**
     * Even removing an id that is absent rewrites the map, storing it as JSON from then on.
     */
    private fun removeChannelId(providerId: String) {
        val map = readChannelIdMap()
        map.remove(providerId)
        prefs.edit()
            .putString(TvPreviewConstants.KEY_CHANNEL_IDS, map.toString())
            .apply()
    }
}
