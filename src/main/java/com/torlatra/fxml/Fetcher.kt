package com.torlatra.fxml

import android.content.Context
import android.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Outgoing requests of the parser page, run with OkHttp.
 *
 * [fetch] returns `{"status":…,"headers":{…},"body":"<base64>"}`, or
 * `{"error":"…"}` when the request could not be made.
 */
object Fetcher {

    // Built once; a fetch that runs while initTls is still building it waits for it.
    private val client: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    /**
     * Builds the shared client, which loads the platform trust store and SSL context, so the
     * first HTTPS fetch does not pay for it. [context] is not needed for that here.
     */
    @Suppress("UNUSED_PARAMETER")
    fun initTls(context: Context) {
        client
    }

    /**
     * Performs one request. [headersJson] is an object of header name -> value, [bodyBase64]
     * the base64 request body.
     */
    fun fetch(url: String, method: String, headersJson: String?, bodyBase64: String?, timeoutMs: Int): String {
        return try {
            val timedClient = client.newBuilder()
                .connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .build()

            val headers = Headers.Builder()
            val h = JSONObject(if (headersJson.isNullOrEmpty()) "{}" else headersJson)
            for (name in h.keys()) headers.add(name, h.optString(name))

            val m = method.uppercase()
            val bytes = if (bodyBase64.isNullOrEmpty()) ByteArray(0) else Base64.decode(bodyBase64, Base64.DEFAULT)
            // GET and HEAD carry no body; other methods send the given one, possibly empty.
            val body = if (m == "GET" || m == "HEAD") null else bytes.toRequestBody(null)
            val req = Request.Builder().url(url).headers(headers.build()).method(m, body).build()

            timedClient.newCall(req).execute().use { resp ->
                val resHeaders = JSONObject()
                // Repeated headers are joined with ", ".
                for (name in resp.headers.names()) {
                    resHeaders.put(name.lowercase(), resp.headers(name).joinToString(", "))
                }
                JSONObject()
                    .put("status", resp.code)
                    .put("headers", resHeaders)
                    .put("body", Base64.encodeToString(resp.body?.bytes() ?: ByteArray(0), Base64.NO_WRAP))
                    .toString()
            }
        } catch (e: Exception) {
            JSONObject().put("error", e.message ?: e.toString()).toString()
        }
    }
}
