// Stand-in for androidx.tvprovider's PreviewProgram (androidx.tvprovider:tvprovider is served by no
// registry here): a row of android.media.tv.TvContract.PreviewPrograms.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.media.tv.TvContract.PreviewPrograms
import android.net.Uri

class PreviewProgram private constructor(private val values: ContentValues) {

    internal fun toContentValues(): ContentValues = ContentValues(values)

    /**
     * Only these setters exist here; the androidx PreviewProgram.Builder inherits many more, such
     * as setDurationMillis and setEpisodeTitle.
     */
    class Builder {
        private val values = ContentValues()

        fun setChannelId(channelId: Long) = apply { values.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId) }

        fun setInternalProviderId(internalProviderId: String) = apply {
            values.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId)
        }

        fun setTitle(title: String) = apply { values.put(PreviewPrograms.COLUMN_TITLE, title) }

        fun setDescription(description: String) = apply {
            values.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description)
        }

        fun setWeight(weight: Int) = apply { values.put(PreviewPrograms.COLUMN_WEIGHT, weight) }

        fun setIntentUri(intentUri: Uri) = apply {
            values.put(PreviewPrograms.COLUMN_INTENT_URI, intentUri.toString())
        }

        fun setType(type: Int) = apply { values.put(PreviewPrograms.COLUMN_TYPE, type) }

        fun setPosterArtUri(posterArtUri: Uri) = apply {
            values.put(PreviewPrograms.COLUMN_POSTER_ART_URI, posterArtUri.toString())
        }

        fun setPosterArtAspectRatio(ratio: Int) = apply {
            values.put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio)
        }

        fun build(): PreviewProgram = PreviewProgram(ContentValues(values))
    }
}
