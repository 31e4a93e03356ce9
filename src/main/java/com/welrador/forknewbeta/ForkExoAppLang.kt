/*
 * Maps language tags to one of en, ru, uk or be and builds a Context whose resources use that
 * locale. prepareLaunch stores a tag in a volatile one-shot slot, and consumePendingLaunchLang
 * returns it once and clears it.
 */
package com.welrador.forknewbeta

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Player app language (EN/RU/UK/BE). Launch path stores the tag, then
 * [wrap] applies it to a [Context].
 */
object ForkExoAppLang {

    const val EXTRA_APP_LANG = "fork_player_app_lang"

    private val supported = setOf("en", "ru", "uk", "be")

    /** Set before launch; consumed once via [consumePendingLaunchLang]. */
    @Volatile
    private var pendingLaunchLang: String? = null

    fun prepareLaunch(lang: String) {
        pendingLaunchLang = normalize(lang)
    }

    fun consumePendingLaunchLang(): String? {
        val lang = pendingLaunchLang
        pendingLaunchLang = null
        return lang
    }

    /**
     * Aliases map to a supported code, and anything unsupported, blank or null falls back to en.
     * For example, " RUS" becomes ru and "de" becomes en.
     */
    fun normalize(raw: String?): String = when (raw?.trim()?.lowercase(Locale.US)) {
        "ru", "rus" -> "ru"
        "uk", "ua", "ukr" -> "uk"
        "be", "by", "bel" -> "be"
        "en", "eng" -> "en"
        else -> raw?.trim()?.lowercase(Locale.US)?.takeIf { it in supported } ?: "en"
    }

    fun wrap(base: Context, lang: String): Context {
        val locale = Locale(normalize(lang))
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}
