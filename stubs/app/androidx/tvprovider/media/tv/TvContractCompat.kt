// Stand-in for androidx.tvprovider's TvContractCompat (androidx.tvprovider:tvprovider is served by no
// registry here): only the members the app calls, over the framework's android.media.tv.TvContract.
package androidx.tvprovider.media.tv

import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.net.Uri

object TvContractCompat {

    /** content://android.media.tv/preview_program?channel=<channelId> */
    @JvmStatic
    fun buildPreviewProgramsUriForChannel(channelId: Long): Uri =
        TvContract.buildPreviewProgramsUriForChannel(channelId)

    /** Asks the system to show the channel on the home screen; throws when nothing handles it. */
    @JvmStatic
    fun requestChannelBrowsable(context: Context, channelId: Long) {
        context.startActivity(
            Intent(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE)
                .putExtra(TvContract.EXTRA_CHANNEL_ID, channelId),
        )
    }

    object PreviewProgramColumns {
        const val TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE
        const val TYPE_TV_SERIES = TvContract.PreviewPrograms.TYPE_TV_SERIES
        const val TYPE_TV_EPISODE = TvContract.PreviewPrograms.TYPE_TV_EPISODE
        const val TYPE_CLIP = TvContract.PreviewPrograms.TYPE_CLIP
        const val ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9
        const val ASPECT_RATIO_4_3 = TvContract.PreviewPrograms.ASPECT_RATIO_4_3
        const val ASPECT_RATIO_2_3 = TvContract.PreviewPrograms.ASPECT_RATIO_2_3
    }
}
