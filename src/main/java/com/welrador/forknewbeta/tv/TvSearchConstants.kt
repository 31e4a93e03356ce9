/*
 * Fixed search request parameters, endpoint, result cap and response format tag read by the search
 * repository.
 */
package com.welrador.forknewbeta.tv

object TvSearchConstants {
    const val BOX_CLIENT = "androidsearch"
    const val SUGGEST_PATH = "search"
    const val MAX_RESULTS = 25
    const val PROVIDER_AUTHORITY = "com.welrador.forknewbeta.search"

    const val SEARCH_BASE_URL = "http://search-host.example/VilkaDB/"
    const val FORMAT_ANDROID_TV_SEARCH = "android_tv_search"
}
