package com.welrador.forknewbeta.torrserve

import android.content.Context
import com.welrador.forknewbeta.player.storagePrefs

const val DEFAULT_FORK_TORRSERVE_HOST = "127.0.0.1:8090"
private const val FORK_TORRSERVE_ENABLED = "fork_torrserve_enabled"
private const val FORK_TORRSERVE_HOST = "fork_torrserve_host"

var Context.forkTorrServeEnabled: Boolean
	get() = getSharedPreferences("fork_app", Context.MODE_PRIVATE)
		.getBoolean(FORK_TORRSERVE_ENABLED, false)
	set(value) {
		// This flag lives in "fork_app", while the host is kept in the storage prefs.
		getSharedPreferences("fork_app", Context.MODE_PRIVATE)
			.edit().putBoolean(FORK_TORRSERVE_ENABLED, value).apply()
	}

fun Context.forkTorrServeHostRaw(): String =
	storagePrefs.getString(FORK_TORRSERVE_HOST, DEFAULT_FORK_TORRSERVE_HOST)
		?: DEFAULT_FORK_TORRSERVE_HOST

fun Context.setForkTorrServeHost(raw: String) {
	val clean = raw.trim()
		.removePrefix("http://")
		.removePrefix("https://")
		.trimEnd('/')
		.ifEmpty { DEFAULT_FORK_TORRSERVE_HOST }
	storagePrefs.edit().putString(FORK_TORRSERVE_HOST, clean).apply()
}
