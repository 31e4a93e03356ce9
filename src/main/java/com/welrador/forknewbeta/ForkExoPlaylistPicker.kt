/*
 * Builds a playlist selection dialog whose rows come from a custom ArrayAdapter over the given
 * items. Each row shows the title in bold for the current item, a watched-progress bar and a
 * highlighted background for the current item. Tapping a row passes that item's own index to
 * onSelect, then dismisses the dialog.
 */
package com.welrador.forknewbeta

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/** Playlist picker dialog: rows with current-item highlight and watched progress. */
object ForkExoPlaylistPicker {
    data class Item(
        val title: String,
        val index: Int,
        val progressPercent: Int,
        val isCurrent: Boolean,
    )

    fun buildDialog(
        context: Context,
        items: List<Item>,
        onSelect: (Int) -> Unit,
    ): AlertDialog? {
        /**
         * An empty list yields no dialog, so callers must handle the null result.
         */
        if (items.isEmpty()) return null
        val adapter = object : android.widget.ArrayAdapter<Item>(
            context,
            R.layout.fork_exo_playlist_item,
            items,
        ) {
            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup,
            ): View {
                // A reused row keeps its earlier state, so each attribute below is set on every
                // bind; otherwise bold text or the current highlight would carry over to another
                // item.
                val view =
                    convertView
                        ?: LayoutInflater.from(context)
                            .inflate(R.layout.fork_exo_playlist_item, parent, false)
                val item = items[position]
                view.findViewById<TextView>(R.id.fork_exo_playlist_title).apply {
                    text = item.title
                    setTypeface(null, if (item.isCurrent) Typeface.BOLD else Typeface.NORMAL)
                }
                view.findViewById<ProgressBar>(R.id.fork_exo_playlist_progress).apply {
                    // Out-of-range values are clamped, e.g. 130 becomes 100 and -5 becomes 0.
                    progress = item.progressPercent.coerceIn(0, 100)
                    visibility = View.VISIBLE
                }
                view.setBackgroundResource(
                    if (item.isCurrent) R.drawable.fork_exo_playlist_item_current
                    else android.R.drawable.list_selector_background,
                )
                view.isSoundEffectsEnabled = false
                return view
            }
        }
        return AlertDialog.Builder(context)
            .setTitle(R.string.fork_exo_playlist)
            .setAdapter(adapter) { dialog, which ->
                onSelect(items[which].index)
                dialog.dismiss()
            }
            .create()
    }
}
