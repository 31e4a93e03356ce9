/*
 * Downloads a JSON recommendation feed over HTTP and turns it into a TvPreviewFeed of channels,
 * each holding preview programs. fetchFeed fetches the primary feed and parses it with
 * parseAndroidPreview, and only when that fetch or parse yields null does it fetch the fallback
 * feed and parse it with parseTizenFallback. fetchRaw and both parsers catch Exception, log it and
 * return null instead of throwing. Programs and channels missing required fields are dropped one
 * by one, while a malformed element or wrong JSON type aborts the whole parse to null.
 */
package com.welrador.forknewbeta.tv

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class TvPreviewRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
    private val gson: Gson = Gson()
) {
    // Falls back to the Tizen feed when the Android preview feed is missing or unusable.
    fun fetchFeed(): TvPreviewFeed? {
        // A successful response is still rejected when parsing gives null, for example when the
        // format value differs or no channel survives, and the code then goes on to the fallback.
        val primaryRaw = fetchRaw("https://feed.example/browseraccount/androidtvrecommend")
        if (primaryRaw != null) {
            val parsed = parseAndroidPreview(primaryRaw)
            if (parsed != null) return parsed
        }

        val fallbackRaw = fetchRaw("https://feed.example/browseraccount/tizenrecommend") ?: return null
        return parseTizenFallback(fallbackRaw)
    }

    private fun fetchRaw(url: String): String? {
        return try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "ForkNewBeta-AndroidTV/1.0")
                .build()
            // use closes the response on every path, and because use is inline, the return null
            // inside it returns from fetchRaw itself.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Feed request failed: $url code=${response.code}")
                    return null
                }
                // A missing body gives null, which callers treat the same as a failed request.
                response.body?.string()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Feed request error: $url", e)
            null
        }
    }

    private fun parseAndroidPreview(raw: String): TvPreviewFeed? {
        return try {
            val root = gson.fromJson(raw, JsonObject::class.java) ?: return null
            // A missing or different format value returns null, so fetchFeed falls back instead of
            // misreading another feed shape.
            if (root.get("format")?.asString.orEmpty() != "android_tv_preview") return null

            val channels = root.getAsJsonArray("channels") ?: return null
            // asJsonObject and asString throw when an element has the wrong JSON type, and the
            // outer catch then discards the whole feed, not just that entry.
            val parsedChannels = channels.mapNotNull { channelElement ->
                val channelObj = channelElement.asJsonObject
                val programs = channelObj.getAsJsonArray("programs") ?: return@mapNotNull null
                val parsedPrograms = programs.mapNotNull { programElement ->
                    val programObj = programElement.asJsonObject
                    val title = programObj.get("title")?.asString?.trim().orEmpty()
                    val playlistUrl = programObj.get("playlist_url")?.asString?.trim().orEmpty()
                    // Both fields are trimmed first, so a value of only spaces counts as missing
                    // and the program is skipped.
                    if (title.isEmpty() || playlistUrl.isEmpty()) return@mapNotNull null

                    // A blank id becomes the decimal hashCode of playlistUrl, which can be
                    // negative, so the same URL always gets the same id.
                    TvPreviewProgramData(
                        id = programObj.get("id")?.asString?.trim().orEmpty().ifEmpty { playlistUrl.hashCode().toString() },
                        title = title,
                        description = programObj.get("description")?.asString.orEmpty(),
                        posterUrl = programObj.get("poster_url")?.asString.orEmpty(),
                        posterAspectRatio = programObj.get("poster_aspect_ratio")?.asString ?: "2by3",
                        playlistUrl = playlistUrl,
                        type = programObj.get("type")?.asString ?: "movie",
                        weight = programObj.get("weight")?.asInt ?: 0
                    )
                }
                // A channel whose programs were all rejected is left out of the feed.
                if (parsedPrograms.isEmpty()) return@mapNotNull null

                // The id defaults to "popular", and defaultBrowsable uses an explicit JSON boolean
                // when present, otherwise whether that same defaulted id is in
                // DEFAULT_BROWSABLE_CHANNEL_IDS.
                TvPreviewChannelData(
                    id = channelObj.get("id")?.asString?.trim().orEmpty().ifEmpty { "popular" },
                    displayName = channelObj.get("display_name")?.asString?.trim().orEmpty().ifEmpty { "Популярное" },
                    description = channelObj.get("description")?.asString.orEmpty(),
                    programs = parsedPrograms,
                    defaultBrowsable = channelObj.get("default_browsable")?.asBoolean
                        ?: TvPreviewConstants.DEFAULT_BROWSABLE_CHANNEL_IDS.contains(channelObj.get("id")?.asString?.trim().orEmpty().ifEmpty { "popular" })
                )
            }
            // An empty channel list is reported as null so fetchFeed tries the fallback.
            return if (parsedChannels.isEmpty()) null else TvPreviewFeed(parsedChannels)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse android preview feed", e)
            null
        }
    }

    /**
     * Maps sections to channels and tiles to programs, where action_data becomes playlistUrl and
     * position serves as both the weight and part of the id.
     */
    private fun parseTizenFallback(raw: String): TvPreviewFeed? {
        return try {
            val root = gson.fromJson(raw, JsonObject::class.java) ?: return null
            val sections = root.getAsJsonArray("sections") ?: return null
            val channels = sections.mapNotNull { sectionElement ->
                val sectionObj = sectionElement.asJsonObject
                val tiles = sectionObj.getAsJsonArray("tiles") ?: return@mapNotNull null
                val programs = tiles.mapNotNull { tileElement ->
                    val tile = tileElement.asJsonObject
                    val title = tile.get("title")?.asString?.trim().orEmpty()
                    val actionData = tile.get("action_data")?.asString?.trim().orEmpty()
                    if (title.isEmpty() || actionData.isEmpty()) return@mapNotNull null
                    // The check is a case-insensitive substring match anywhere in action_data, so
                    // "MEDIA_TYPE=TV" also yields "tv_series".
                    val type = if (actionData.contains("media_type=tv", ignoreCase = true)) "tv_series" else "movie"
                    // A missing position becomes 0, so tiles with no position, tid or imdbid all
                    // get the id "item-0".
                    val position = tile.get("position")?.asInt ?: 0
                    val id = buildProgramId(actionData, position)
                    TvPreviewProgramData(
                        id = id,
                        title = title,
                        description = tile.get("subtitle")?.asString.orEmpty(),
                        posterUrl = tile.get("image_url")?.asString.orEmpty(),
                        posterAspectRatio = tile.get("image_ratio")?.asString ?: "2by3",
                        playlistUrl = actionData,
                        type = type,
                        weight = position
                    )
                }
                if (programs.isEmpty()) return@mapNotNull null
                val sectionTitle = sectionObj.get("title")?.asString?.trim().orEmpty()
                // Only a title containing the listed phrase maps to CHANNEL_ID_WATCHING, and every
                // other section maps to CHANNEL_ID_POPULAR, so several sections can share one
                // channel id without being merged here.
                val channelId = when {
                    sectionTitle.contains("Сейчас смотрят", ignoreCase = true) -> TvPreviewConstants.CHANNEL_ID_WATCHING
                    else -> TvPreviewConstants.CHANNEL_ID_POPULAR
                }
                TvPreviewChannelData(
                    id = channelId,
                    displayName = sectionTitle.ifEmpty { "Популярное" },
                    description = "Рекомендации Fork browser",
                    programs = programs,
                    defaultBrowsable = TvPreviewConstants.DEFAULT_BROWSABLE_CHANNEL_IDS.contains(channelId)
                )
            }
            if (channels.isEmpty()) null else TvPreviewFeed(channels)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse tizen fallback feed", e)
            null
        }
    }

    // Prefers the tid query parameter, then imdbid, then the tile position.
    private fun buildProgramId(url: String, position: Int): String {
        // Examples: "?media_type=tv&tid=42" gives "tv-42", "?imdbid=tt1&x=1" gives "imdb-tt1", and
        // with neither at position 5 the result is "item-5". A non-numeric tid does not match.
        Regex("[?&]tid=(\\d+)").find(url)?.groupValues?.getOrNull(1)?.let {
            val prefix = if (url.contains("media_type=tv", ignoreCase = true)) "tv" else "movie"
            return "$prefix-$it"
        }
        Regex("[?&]imdbid=([^&]+)").find(url)?.groupValues?.getOrNull(1)?.let {
            return "imdb-$it"
        }
        return "item-$position"
    }

    companion object {
        private const val TAG = "TvPreviewRepository"
    }
}
