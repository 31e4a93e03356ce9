// Stand-in for androidx.tvprovider's PreviewChannel (androidx.tvprovider:tvprovider is served by no
// registry here): a TYPE_PREVIEW row of android.media.tv.TvContract.Channels.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.media.tv.TvContract.Channels

class PreviewChannel private constructor(
    private val values: ContentValues,
    internal val logo: Bitmap?,
) {
    val id: Long get() = values.getAsLong(Channels._ID) ?: -1L
    val internalProviderId: String? get() = values.getAsString(Channels.COLUMN_INTERNAL_PROVIDER_ID)
    val isBrowsable: Boolean get() = values.getAsInteger(Channels.COLUMN_BROWSABLE) == 1

    /** Values for an insert: the row id is the provider's to give. */
    internal fun toContentValues(): ContentValues =
        ContentValues(values).apply { remove(Channels._ID) }

    class Builder {
        private val values = ContentValues().apply {
            put(Channels.COLUMN_TYPE, Channels.TYPE_PREVIEW)
        }
        private var logo: Bitmap? = null

        fun setDisplayName(displayName: CharSequence) = apply {
            values.put(Channels.COLUMN_DISPLAY_NAME, displayName.toString())
        }

        fun setDescription(description: CharSequence) = apply {
            values.put(Channels.COLUMN_DESCRIPTION, description.toString())
        }

        fun setInternalProviderId(internalProviderId: String) = apply {
            values.put(Channels.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId)
        }

        fun setLogo(logo: Bitmap) = apply { this.logo = logo }

        fun setAppLinkIntent(intent: Intent) = apply {
            values.put(Channels.COLUMN_APP_LINK_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME))
        }

        /**
         * This build() accepts a channel with no display name or app-link intent; the androidx
         * builder throws IllegalStateException when either is missing.
         */
        fun build(): PreviewChannel = PreviewChannel(ContentValues(values), logo)
    }

    internal companion object {
        val PROJECTION = arrayOf(
            Channels._ID,
            Channels.COLUMN_TYPE,
            Channels.COLUMN_DISPLAY_NAME,
            Channels.COLUMN_DESCRIPTION,
            Channels.COLUMN_INTERNAL_PROVIDER_ID,
            Channels.COLUMN_APP_LINK_INTENT_URI,
            Channels.COLUMN_BROWSABLE,
        )

        fun fromCursor(cursor: Cursor): PreviewChannel {
            val values = ContentValues()
            PROJECTION.forEach { column ->
                val index = cursor.getColumnIndex(column)
                if (index >= 0 && !cursor.isNull(index)) values.put(column, cursor.getString(index))
            }
            return PreviewChannel(values, null)
        }
    }
}
