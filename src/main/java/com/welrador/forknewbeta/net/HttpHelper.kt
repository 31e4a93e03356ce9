package com.welrador.forknewbeta.net

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

object HttpHelper {
    fun getOkHttpClient(timeoutMs: Int): OkHttpClient {
        return OkHttpClient.Builder().apply {
            // A non-positive timeoutMs keeps OkHttp defaults; 8000 gives 4000 ms to connect and
            // 8000 ms for read, write and the whole call.
            if (timeoutMs > 0) {
                connectTimeout((timeoutMs / 2).toLong(), TimeUnit.MILLISECONDS)
                readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                writeTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            }
        }.build()
    }
}
