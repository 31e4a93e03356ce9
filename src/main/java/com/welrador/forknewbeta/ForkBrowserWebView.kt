/*
 * Swallows mouse and stylus hover events so the page never receives them, while other generic
 * motion events keep WebView's default handling.
 */
package com.welrador.forknewbeta

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * [WebView] that consumes hover events.
 */
class ForkBrowserWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : WebView(context, attrs, defStyleAttr) {

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Consume hover enter/move/exit events.
        return when (event.actionMasked) {
            MotionEvent.ACTION_HOVER_ENTER,
            MotionEvent.ACTION_HOVER_MOVE,
            MotionEvent.ACTION_HOVER_EXIT,
            -> true
            else -> super.onGenericMotionEvent(event)
        }
    }

    /**
     * Hover events that arrive by this direct route are also marked handled, so WebView's own
     * hover handling never runs.
     */
    override fun onHoverEvent(event: MotionEvent): Boolean = true
}
