// Stand-in for the system TV provider (authority android.media.tv) that the launcher reads: keeps
// channel and preview-program rows in memory, with the insert, query, update, delete and channel-logo
// file that androidx.tvprovider's helper and TvPreviewChannelManager use. Register it in Robolectric
// with Robolectric.setupContentProvider(FakeTvProvider::class.java, TvContract.AUTHORITY).
package stubs.tv

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class FakeTvProvider : ContentProvider() {
    private val channels = sortedMapOf<Long, ContentValues>()
    private val programs = sortedMapOf<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? = null

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        val row = ContentValues(values ?: ContentValues()).apply { put(TvContract.Channels._ID, id) }
        // A new channel waits for the user (or the system) to make it browsable.
        if (table(uri) === channels && !row.containsKey(TvContract.Channels.COLUMN_BROWSABLE)) {
            row.put(TvContract.Channels.COLUMN_BROWSABLE, 0)
        }
        table(uri)[id] = row
        return ContentUris.withAppendedId(Uri.parse("content://${TvContract.AUTHORITY}/${uri.pathSegments[0]}"), id)
    }

    @Synchronized
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val rows = matching(uri)
        val columns = projection ?: rows.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply {
            rows.forEach { row -> addRow(columns.map { row.get(it) }) }
        }
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val rows = matching(uri)
        rows.forEach { row -> values?.let { row.putAll(it) } }
        return rows.size
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val ids = matching(uri).map { it.getAsLong(TvContract.Channels._ID) }
        table(uri).keys.removeAll(ids.toSet())
        // As in the system provider, a channel's programs and logo go with it.
        if (table(uri) === channels) {
            programs.values.removeIf { it.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) in ids }
            ids.forEach { logoFile(it).delete() }
        }
        return ids.size
    }

    /** content://android.media.tv/channel/<id>/logo */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val channelId = uri.pathSegments[1].toLong()
        val file = logoFile(channelId).apply { parentFile?.mkdirs() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun logoFile(channelId: Long) = File(context!!.cacheDir, "fake_tv_provider/logo_$channelId.png")

    private fun table(uri: Uri): MutableMap<Long, ContentValues> =
        when (uri.pathSegments.firstOrNull()) {
            "channel" -> channels
            "preview_program" -> programs
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }

    /** Rows of /channel, /channel/<id>, /preview_program, /preview_program/<id> or ?channel=<id>. */
    private fun matching(uri: Uri): List<ContentValues> {
        val rowId = uri.pathSegments.getOrNull(1)?.toLong()
        val channelId = uri.getQueryParameter("channel")?.toLong()
        return table(uri).filter { (id, row) ->
            (rowId == null || id == rowId) &&
                (channelId == null || row.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channelId)
        }.values.toList()
    }
}
