/*
 * Runs a blocking text search against the remote endpoint and turns its JSON reply into
 * TvSearchResult items. search trims the query, builds the GET URL and fetches the body. It then
 * passes the body to parseResults, which chooses a parser from the response's "format" field.
 * Network and parse failures are logged and give an empty list instead of throwing.
 */
package com.welrador.forknewbeta.tv

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class TvSearchRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
    private val gson: Gson = Gson()
) {

    /**
     * The OkHttp call is synchronous, so this blocks the calling thread, while a blank query
     * returns at once with no request. Results are parsed in full and then capped at MAX_RESULTS
     * (25).
     */
    fun search(query: String): List<TvSearchResult> {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return emptyList()

        val url = buildSearchUrl(trimmed)
        val raw = fetchRaw(url) ?: return emptyList()
        return parseResults(raw).take(TvSearchConstants.MAX_RESULTS)
    }

    private fun buildSearchUrl(query: String): String {
        // Form encoding turns spaces into '+', so "star wars" is sent as search=star+wars; only
        // the query is encoded.
        val encoded = URLEncoder.encode(query, Charsets.UTF_8.name())
        return "${TvSearchConstants.SEARCH_BASE_URL}?id=${TvSearchConstants.SUGGEST_PATH}" +
            "&search=$encoded&box_client=${TvSearchConstants.BOX_CLIENT}"
    }

    private fun fetchRaw(url: String): String? {
        return try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "ForkNewBeta-AndroidTV/1.0")
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Search request failed: $url code=${response.code}")
                    return null
                }
                response.body?.string()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Search request error: $url", e)
            null
        }
    }

    private fun parseResults(raw: String): List<TvSearchResult> {
        return try {
            // Gson gives null for empty input, hence the empty list. Any exception from either
            // parser, such as an element that is not an object, discards the whole response rather
            // than one item.
            val root = gson.fromJson(raw, JsonObject::class.java) ?: return emptyList()
            // A missing "format" becomes an empty string and, like any unknown value, goes to the
            // legacy channel parser.
            when (root["format"]?.asString.orEmpty()) {
                TvSearchConstants.FORMAT_ANDROID_TV_SEARCH -> parseAndroidTvSearch(root)
                else -> parseLegacyChannels(root)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse VilkaDB search response", e)
            emptyList()
        }
    }

    private fun parseAndroidTvSearch(root: JsonObject): List<TvSearchResult> {
        val results = root.getAsJsonArray("results") ?: return emptyList()
        val list = mutableListOf<TvSearchResult>()

        for (element in results) {
            val obj = element.asJsonObject
            val title = obj["title"]?.asString?.trim().orEmpty()
            val playlistUrl = obj["playlist_url"]?.asString?.trim().orEmpty()
            val posterUrl = obj["poster_url"]?.asString?.trim().orEmpty()

            // Incomplete items are skipped silently.
            if (title.isEmpty() || playlistUrl.isEmpty() || posterUrl.isEmpty()) continue

            // A blank server id falls back to the id built from the playlist URL, and a blank
            // subtitle falls back to description.
            val id = obj["id"]?.asString?.trim().orEmpty()
                .ifEmpty { buildResultId(playlistUrl, title) }
            val subtitle = obj["subtitle"]?.asString?.trim().orEmpty()
                .ifEmpty { obj["description"]?.asString?.trim().orEmpty() }

            list += TvSearchResult(
                id = id,
                title = title,
                subtitle = subtitle,
                posterUrl = posterUrl,
                playlistUrl = playlistUrl
            )
        }

        return list
    }

private fun parseLegacyChannels(root: JsonObject): List<TvSearchResult> {
    val channels = root.getAsJsonArray("channels") ?: return emptyList()
    val list = mutableListOf<TvSearchResult>()

    for (element in channels) {
        val obj = element.asJsonObject
        val title = obj["title"]?.asString?.trim().orEmpty()
        val playlistUrl = obj["playlist_url"]?.asString?.trim().orEmpty()
        val logo = obj["logo_30x30"]?.asString?.trim().orEmpty()

        if (!isLegacyContentItem(title, playlistUrl, logo)) continue

        val id = buildResultId(playlistUrl, title)
        val subtitle = buildLegacySubtitle(
            playlistUrl = playlistUrl,
            descriptionHtml = obj["description"]?.asString.orEmpty()
        )

        list += TvSearchResult(
            id = id,
            title = title,
            subtitle = subtitle,
            posterUrl = logo,
            playlistUrl = playlistUrl
        )
    }

    return list
}

// Only TMDB-backed entries with a real poster count as searchable content.
private fun isLegacyContentItem(
    title: String,
    playlistUrl: String,
    posterUrl: String
): Boolean {
    return title.isNotEmpty() &&
        playlistUrl.isNotEmpty() &&
        posterUrl.isNotEmpty() &&
        !posterUrl.equals("none", ignoreCase = true) &&
        playlistUrl.contains("id=tmdb", ignoreCase = true)
}

private fun buildLegacySubtitle(
    playlistUrl: String,
    descriptionHtml: String
): String {
    // The label follows the media_type parameter of the playlist URL, with tv checked first;
    // neither gives the generic label.
    val typeLabel = when {
        playlistUrl.contains("media_type=tv", ignoreCase = true) -> "Сериал"
        playlistUrl.contains("media_type=movie", ignoreCase = true) -> "Фильм"
        else -> "VilkaDB"
    }

    val cleanDescription = stripHtml(descriptionHtml).trim()
    // If the stripped description is longer than 80 characters, it is dropped and only the label
    // remains.
    return if (cleanDescription.isNotEmpty() && cleanDescription.length <= 80) {
        "$typeLabel • $cleanDescription"
    } else {
        typeLabel
    }
}

private fun stripHtml(html: String): String {
    // Tags become spaces before whitespace is collapsed, so "<b>Drama</b>&nbsp; 2020" ends up as
    // "Drama 2020"; other entities stay as written.
    return html
        .replace(Regex("<[^>]+>"), " ")
        .replace("&nbsp;", " ")
        .replace(Regex("\\s+"), " ")
        .trim()
}

// Uses the tid from the playlist URL when present, otherwise a hash-based fallback.
private fun buildResultId(playlistUrl: String, title: String): String {
    // The tid must be digits following ? or &, so "...?id=tmdb&tid=550&media_type=movie" gives
    // "movie-550"; any URL lacking media_type=tv is labelled movie.
    val tid = Regex("[?&]tid=(\\d+)").find(playlistUrl)?.groupValues?.getOrNull(1)
    if (tid != null) {
        val type = if (playlistUrl.contains("media_type=tv", ignoreCase = true)) {
            "tv"
        } else {
            "movie"
        }
        return "$type-$tid"
    }
    // hashCode may be negative, giving ids such as search--1234-567.
    return "search-${playlistUrl.hashCode()}-${title.hashCode()}"
}

    companion object {
        private const val TAG = "TvSearchRepository"
    }
}
