/*
 * Downloads the release JSON and returns its "version" field as a string, or an empty string when
 * the body is missing, the field is absent or any exception is thrown.
 */
package com.welrador.forknewbeta.torrserve

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Request

internal suspend fun fetchRemoteVersionLabelJob(): String {
    return try {
        val req = Request.Builder().url("https://releases.yourok.ru/torr/server_release.json").build()
        val resp = ForkTorrServeManager.http.newCall(req).execute()
        val body = resp.body?.string() ?: return ""
        Gson().fromJson(body, JsonObject::class.java)
            .get("version")?.asString ?: ""
    } catch (e: Exception) {
        ForkTorrServeManager.debug("fetchRemoteVersion: ${e.message}")
        ""
    }
}
