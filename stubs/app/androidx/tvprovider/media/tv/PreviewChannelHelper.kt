// Stand-in for androidx.tvprovider's PreviewChannelHelper (androidx.tvprovider:tvprovider is served by
// no registry here): publishes, reads and deletes preview channels and programs through the
// ContentResolver with the framework's android.media.tv.TvContract URIs.
package androidx.tvprovider.media.tv

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.media.tv.TvContract
import java.io.IOException

class PreviewChannelHelper(private val context: Context) {

    private val resolver get() = context.contentResolver

    /** Every channel the TV provider lets this app see. */
    val allChannels: List<PreviewChannel>
        get() = queryChannels(TvContract.Channels.CONTENT_URI)

    fun getPreviewChannel(channelId: Long): PreviewChannel? =
        queryChannels(TvContract.buildChannelUri(channelId)).firstOrNull()

    /** Inserts the channel, then stores its logo; a channel whose logo can't be stored is removed. */
    fun publishChannel(channel: PreviewChannel): Long {
        val channelUri = resolver.insert(TvContract.Channels.CONTENT_URI, channel.toContentValues())
            ?: throw IOException("Failed to insert preview channel")
        val channelId = ContentUris.parseId(channelUri)
        val logo = channel.logo ?: return channelId
        val stored = try {
            resolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))?.use { out ->
                logo.compress(Bitmap.CompressFormat.PNG, 100, out)
            } == true
        } catch (e: IOException) {
            false
        }
        if (!stored) {
            deletePreviewChannel(channelId)
            throw IOException("Failed to add logo, so channel (ID=$channelId) was not created")
        }
        return channelId
    }

    fun publishPreviewProgram(program: PreviewProgram): Long {
        val programUri = resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, program.toContentValues())
            ?: throw IOException("Failed to insert preview program")
        return ContentUris.parseId(programUri)
    }

    fun deletePreviewChannel(channelId: Long) {
        resolver.delete(TvContract.buildChannelUri(channelId), null, null)
    }

    fun deletePreviewProgram(programId: Long) {
        resolver.delete(TvContract.buildPreviewProgramUri(programId), null, null)
    }

    private fun queryChannels(uri: android.net.Uri): List<PreviewChannel> {
        val channels = mutableListOf<PreviewChannel>()
        resolver.query(uri, PreviewChannel.PROJECTION, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) channels += PreviewChannel.fromCursor(cursor)
        }
        return channels
    }
}
