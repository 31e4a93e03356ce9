/*
 * Serves search suggestions: query takes a search term from the first selection argument, the q or
 * query URI parameter, or the last path segment. It runs the repository search on the calling
 * thread and turns each result into one MatrixCursor row. Each row's intent data is a deep link
 * built from the result's playlist URL. The repository is built lazily on the first non-empty
 * query, and the insert, update and delete methods change nothing.
 */
package com.welrador.forknewbeta.tv

import android.app.SearchManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import android.util.Log

class ForkSearchProvider : ContentProvider() {
    /**
     * Built lazily, so onCreate does no work and a failing constructor is caught by the try in
     * query.
     */
    private val repository by lazy { TvSearchRepository() }

    override fun onCreate(): Boolean = true

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /**
     * Every URI reports the suggestion MIME type, whatever its path.
     */
    override fun getType(uri: Uri): String? = SearchManager.SUGGEST_MIME_TYPE

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // A null term becomes an empty string, and an empty term returns a cursor that has the
        // columns but no rows.
        val query = extractQuery(uri, selection, selectionArgs)?.trim().orEmpty()
        if (query.isEmpty()) {
            return emptyCursor()
        }
        Log.d(
            TAG,
            "query uri=$uri selection=$selection args=${selectionArgs?.joinToString()} q=$query"
        )

        // A failed search gives an empty list, so the caller receives an empty cursor instead of
        // an exception.
        val results = try {
            repository.search(query)
        } catch (e: Exception) {
            Log.e(TAG, "Search failed for query=$query", e)
            emptyList()
        }
        Log.d(TAG, "query results=${results.size} for q=$query")

        val cursor = MatrixCursor(SEARCH_COLUMNS)
        // _ID is the result's position (0, 1, 2 and so on), so ids are unique only within one
        // cursor; the values must follow the SEARCH_COLUMNS order.
        results.forEachIndexed { index, item ->
            cursor.addRow(
                arrayOf(
                    index.toLong(),
                    item.title,
                    item.subtitle,
                    item.posterUrl,
                    TvPreviewDeepLink.buildOpenUri(item.playlistUrl).toString(),
                    Intent.ACTION_VIEW,
                    query
                )
            )
        }
        return cursor
    }

    /**
     * Example: for a path ending in search_suggest_query/matrix with no selection, the segments
     * are search_suggest_query and matrix, so the term is matrix, while a path ending in
     * search_suggest_query alone gives null.
     */
    private fun extractQuery(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): String? {
        selectionArgs?.firstOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }
        // A placeholder selection without a usable argument means there is no query.
        if (selection?.contains('?') == true) {
            return null
        }
        uri.getQueryParameter("q")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        uri.getQueryParameter("query")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }

        // Otherwise the query is the last path segment, unless that is the suggest path itself.
        val segments = uri.pathSegments.filter(String::isNotBlank)
        if (segments.isEmpty()) {
            return null
        }
        val lastSegment = segments.last()
        if (lastSegment in SUGGEST_PATH_SEGMENTS) {
            return null
        }
        return lastSegment
    }

    private fun emptyCursor(): Cursor {
        return MatrixCursor(SEARCH_COLUMNS)
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    companion object {
        private const val TAG = "ForkSearchProvider"
        /**
         * Both the app's own suggest path and the platform's standard suggest segment count as "no
         * term".
         */
        private val SUGGEST_PATH_SEGMENTS = setOf(
            TvSearchConstants.SUGGEST_PATH,
            SearchManager.SUGGEST_URI_PATH_QUERY
        )
        private val SEARCH_COLUMNS = arrayOf(
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
            SearchManager.SUGGEST_COLUMN_QUERY
        )
    }
}
