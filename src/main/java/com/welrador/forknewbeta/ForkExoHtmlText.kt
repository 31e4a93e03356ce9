/*
 * Turns HTML snippets into display text: parseTitle splits off the first span's text as a badge
 * and returns the rest as plain text, falling back to a Spanned, while toSpanned and toPlain
 * convert through HtmlCompat.
 */
package com.welrador.forknewbeta

import android.text.Spanned
import androidx.core.text.HtmlCompat

/** HTML title/badge parsing helpers. */
object ForkExoHtmlText {
    data class TitleParts(val title: CharSequence, val badge: String?)

    /**
     * Matches only spans without nested tags; other spans are removed by the general tag
     * stripping.
     */
    private val badgeRegex = Regex("<span[^>]*>([^<]+)</span>", RegexOption.IGNORE_CASE)

    fun parseTitle(html: String?): TitleParts {
        val raw = html?.trim().orEmpty()
        if (raw.isBlank()) return TitleParts("", null)
        if (!raw.contains('<')) return TitleParts(raw, null)

        val badge = badgeRegex.find(raw)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        /**
         * Every matching span is removed, though only the first becomes the badge.
         */
        val withoutBadge = badgeRegex.replace(raw, "").trim()
        val plain = withoutBadge
            .replace(Regex("<[^>]+>"), "")
            .replace("&nbsp;", " ")
            .trim()
        /**
         * A Spanned is returned only when stripping tags leaves no text.
         */
        val title = when {
            plain.isNotBlank() -> plain
            withoutBadge.isNotBlank() -> toSpanned(withoutBadge)
            else -> toSpanned(raw)
        }
        return TitleParts(title, badge)
    }

    fun toSpanned(html: String?): Spanned {
        val raw = html?.trim().orEmpty()
        if (raw.isBlank()) return HtmlCompat.fromHtml("", HtmlCompat.FROM_HTML_MODE_COMPACT)
        val normalized = raw
            .replace("", "", ignoreCase = true)
            .replace("", "", ignoreCase = true)
        return HtmlCompat.fromHtml(normalized, HtmlCompat.FROM_HTML_MODE_COMPACT)
    }

    /**
     * Text without '<' is returned as is, so entities in it stay undecoded.
     */
    fun toPlain(html: String?): String {
        val raw = html?.trim().orEmpty()
        if (raw.isBlank()) return ""
        if (!raw.contains('<')) return raw
        return HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
    }
}
