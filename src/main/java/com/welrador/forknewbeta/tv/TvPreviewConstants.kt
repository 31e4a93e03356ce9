/*
 * Holds the shared names for the TV preview feature: the recommendation endpoints, the deep-link
 * scheme and host that TvPreviewChannelManager builds program intents from, the preference file
 * and key names, the work names, and the fork_ provider ids of the channels.
 */
package com.welrador.forknewbeta.tv

object TvPreviewConstants {
    const val RECOMMEND_URL = "https://api.example/browseraccount/androidtvrecommend"
    const val TIZEN_FALLBACK_URL = "https://api.example/browseraccount/tizenrecommend"
    const val DEEPLINK_SCHEME = "forknewbeta"
    const val DEEPLINK_HOST = "open"
    const val PREFS_NAME = "fork_tv_preview"
    /**
     * Single channel id key, read only when the JSON map under KEY_CHANNEL_IDS is absent or blank.
     */
    const val KEY_CHANNEL_ID = "preview_channel_id"
    const val KEY_CHANNEL_IDS = "preview_channel_ids"
    const val KEY_LAST_SYNC = "preview_last_sync"
    /**
     * Followed by a provider id, for example "preview_browsable_fork_popular".
     */
    const val KEY_BROWSABLE_PREFIX = "preview_browsable_"
    const val KEY_SCHEMA_VERSION = "preview_schema_version"
    const val SCHEMA_VERSION = 2
    const val WORK_SYNC = "fork_tv_preview_sync"
    const val WORK_PERIODIC = "fork_tv_preview_periodic"
    /**
     * The fork_ prefix of these ids is how the manager recognises its own launcher channels.
     */
    const val CHANNEL_ID_POPULAR = "fork_popular"
    const val CHANNEL_ID_WATCHING = "fork_watching"
    val KNOWN_CHANNEL_IDS = setOf(
        CHANNEL_ID_POPULAR,
        CHANNEL_ID_WATCHING,
    )
    /** Каналы TV home, которые можно открывать из лаунчера (browsable). */
    val DEFAULT_BROWSABLE_CHANNEL_IDS = setOf(
        CHANNEL_ID_POPULAR,
        CHANNEL_ID_WATCHING,
    )

    /** Ключ версии offer-пакета Discovery. */
    const val KEY_DISCOVERY_OFFER_VERSION = "discovery_offer_version"

    /** Ключ: был ли предложен поиск Discovery. */
    const val KEY_DISCOVERY_SEARCH_OFFERED = "discovery_search_offered"
}
