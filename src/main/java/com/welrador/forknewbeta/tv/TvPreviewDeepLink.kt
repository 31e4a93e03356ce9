/*
 * Turns preview deep links into a playlist URL and hands that URL to the page loaded in a WebView.
 * extractPlaylistUrl accepts only the app's own scheme and host. A tmdb id with a numeric tid is
 * rebuilt into one fixed playlist URL with a normalized media type. Otherwise the cleaned url
 * parameter is returned. buildOpenUri produces the url-form link that extractPlaylistUrl reads
 * back. applyPreviewNav runs a script that records the URL on window, calls whichever navigation
 * function the page defines, and reports the outcome to the callback.
 */
package com.welrador.forknewbeta.tv

import android.net.Uri
import android.webkit.WebView
import org.json.JSONObject

/**
 * Parses the app's preview deep link and injects playlist navigation into the
 * loaded WebView page.
 *
 * Supported links:
 * - forknewbeta://open?id=tmdb&tid=12345&media_type=tv
 * - forknewbeta://open?url=http%3A%2F%2F...
 */
object TvPreviewDeepLink {

    fun buildOpenUri(playlistUrl: String): Uri {
        // The playlist URL is percent-encoded so its own ? and & stay inside the single url
        // parameter; getQueryParameter decodes it again when the link is read.
        return Uri.parse("${TvPreviewConstants.DEEPLINK_SCHEME}://${TvPreviewConstants.DEEPLINK_HOST}?url=${Uri.encode(playlistUrl)}")
    }

    fun extractPlaylistUrl(uri: Uri?): String? {
        if (uri == null) return null
        // Any other scheme or host yields null, so unrelated links produce no playlist.
        if (uri.scheme != TvPreviewConstants.DEEPLINK_SCHEME) return null
        if (uri.host != TvPreviewConstants.DEEPLINK_HOST) return null

        // A blank url parameter counts as absent; a non-blank one has its media_type suffix
        // stripped first.
        val directUrl = uri.getQueryParameter("url")?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { sanitizePlaylistUrl(it) }
        val playlistSource = uri.getQueryParameter("id")?.trim()
        var tidFromLink = uri.getQueryParameter("tid")?.trim()

        // When tid is not a top-level parameter, it is taken from inside the url parameter, digits
        // only; for example ...?id=tmdb&tid=42 gives 42.
        if (tidFromLink == null && directUrl != null) {
            tidFromLink = Regex("[?&]tid=(\\d+)").find(directUrl)?.groupValues?.getOrNull(1)
        }

        // Only id=tmdb together with a non-empty tid takes this path.
        if (playlistSource == "tmdb" && !tidFromLink.isNullOrEmpty()) {
            val mediaType = normalizeMediaType(
                raw = uri.getQueryParameter("media_type"),
                pathSegment = uri.lastPathSegment,
                directUrl = directUrl,
            )
            return "http://media-host.example/VilkaDB/?id=tmdb&tid=$tidFromLink&media_type=$mediaType"
        }

        // A tmdb-style direct URL is rebuilt in canonical form, or kept raw when no numeric tid is
        // found; with no url parameter the result is null.
        return directUrl
            ?.let { raw ->
                if (raw.contains("id=tmdb") && raw.contains("tid=")) {
                    rebuildTmdbPlaylistUrl(raw) ?: raw
                } else {
                    raw
                }
            }
    }

    /**
     * media_type may carry an appended program id (e.g. movie-139719);
     * reduce it to the bare media type.
     */
    private fun sanitizePlaylistUrl(url: String): String =
        url.replace(Regex("media_type=(tv|movie)/(?:tv|movie)-\\d+", RegexOption.IGNORE_CASE), "media_type=$1")

    /**
     * Checks the explicit parameter, then the path segment, then the direct URL, and returns the
     * first tv or movie found in lowercase, otherwise movie.
     */
    private fun normalizeMediaType(raw: String?, pathSegment: String?, directUrl: String?): String {
        // Text after a slash is dropped, so "TV/tv-5" yields "tv"; other values fall through to
        // the next source.
        raw?.substringBefore('/')?.trim()?.let { mt ->
            if (mt.equals("tv", true) || mt.equals("movie", true)) {
                return mt.lowercase()
            }
        }
        // The segment must be exactly the type, a hyphen and digits, such as "movie-77".
        pathSegment?.let { seg ->
            Regex("^(tv|movie)-\\d+$", RegexOption.IGNORE_CASE).find(seg)
                ?.groupValues?.getOrNull(1)?.lowercase()?.let { return it }
        }
        directUrl?.let { u ->
            Regex("[?&]media_type=(tv|movie)", RegexOption.IGNORE_CASE).find(u)
                ?.groupValues?.getOrNull(1)?.lowercase()?.let { return it }
        }
        return "movie"
    }

    private fun rebuildTmdbPlaylistUrl(url: String): String? {
        val cleanUrl = sanitizePlaylistUrl(url)
        // Returning null when there is no numeric tid lets the caller keep the raw URL.
        val tid = Regex("[?&]tid=(\\d+)").find(cleanUrl)?.groupValues?.getOrNull(1) ?: return null
        val mediaType = Regex("[?&]media_type=(tv|movie)", RegexOption.IGNORE_CASE)
            .find(cleanUrl)?.groupValues?.getOrNull(1)?.lowercase() ?: "movie"
        return "http://media-host.example/VilkaDB/?id=tmdb&tid=$tid&media_type=$mediaType"
    }

    /**
     * Calls tryTizenApplyPreviewNav (or pvNav) in the loaded page to open the playlist.
     */
    fun applyPreviewNav(
        webView: WebView,
        playlistUrl: String,
        callback: ((Boolean) -> Unit)? = null,
    ) {
        // The script returns 1 at once if navigation was already applied. Otherwise it stores the
        // pending request and a launch flag on window. It then prefers tryTizenApplyPreviewNav
        // over pvNav and maps a truthy result to 1. Exceptions are swallowed, and the final answer
        // falls back to _previewNavApplied. JSONObject.quote makes the URL a quoted, escaped
        // script string.
        val js = """
            (function(url){
                try{
                    if(window._previewNavApplied) return 1;
                    window.tizenPreviewPending={title:'',playlist_url:url,stream_url:''};
                    window._previewLaunchCaptured=1;
                    if(typeof tryTizenApplyPreviewNav==='function'){
                        return tryTizenApplyPreviewNav({title:'',playlist_url:url,stream_url:''})?1:0;
                    }
                    if(typeof pvNav==='function'){
                        return pvNav({title:'',playlist_url:url,stream_url:''})?1:0;
                    }
                }catch(e){}
                return window._previewNavApplied?1:0;
            })(${JSONObject.quote(playlistUrl)});
            """.trimIndent()

        // evaluateJavascript hands back the script's value JSON-encoded; the callback is optional.
        webView.evaluateJavascript(js) { result ->
            callback?.invoke(isJsTruthy(result))
        }
    }

    /**
     * null, blank or "null" are false. Surrounding quotes are removed. "1" is true, and any other
     * number is true when non-zero, so "0" is false and "2" is true. Non-numeric text is false.
     */
    private fun isJsTruthy(raw: String?): Boolean {
        if (raw == null || raw.isBlank() || raw == "null") return false
        val value = raw.trim().removeSurrounding("\"")
        if (value == "1") return true
        return value.toDoubleOrNull()?.let { it != 0.0 } ?: false
    }
}
