package com.torlatra.fxml

import android.util.Base64
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Tiny request/response HTTP server, run in-process.
 *
 * Each accepted connection is parsed into `{method,url,headers,body}`, handed
 * to [FxmlHost.dispatch] as an [Exchange], and the exchange's status, headers
 * and body are written back before the connection is closed.
 *
 * Binds 127.0.0.1 only.
 */
class FxmlServer(
    private val host: FxmlHost,
    private val port: Int
) {

    /**
     * Set by start and cleared by stop; acceptLoop reads it once and keeps its own reference.
     */
    private var socket: ServerSocket? = null
    private val workers = Executors.newCachedThreadPool()

    /** One in-flight request and the response filled in for it. */
    class Exchange internal constructor(val requestJson: String) {
        // Count of one, so the first complete releases await and later calls do not block anyone.
        private val done = CountDownLatch(1)

        // Stays 504 with "{}" headers and an empty body until complete runs, so an unanswered
        // exchange is written as 504 Gateway Timeout.
        @Volatile var status = 504
        @Volatile var headersJson = "{}"
        /** Base64-encoded response body. */
        @Volatile var bodyBase64 = ""

        /** Sets the response and releases anyone waiting in [await]. */
        fun complete(status: Int, headersJson: String, bodyBase64: String) {
            this.status = status; this.headersJson = headersJson; this.bodyBase64 = bodyBase64
            done.countDown()
        }

        /** Waits for [complete], giving up after [ANSWER_TIMEOUT_S] seconds. */
        fun await() {
            // The timed-out result is ignored, so after 90 seconds the caller goes on with the
            // default fields.
            done.await(ANSWER_TIMEOUT_S, TimeUnit.SECONDS)
        }
    }

    fun start() {
        val s = ServerSocket()
        socket = s
        // Must be set before bind to take effect; bind throws if the port cannot be taken.
        s.reuseAddress = true
        s.bind(InetSocketAddress("127.0.0.1", port))
        // Daemon, so this thread does not keep the process alive.
        Thread({ acceptLoop() }, "fxml-server").apply { isDaemon = true }.start()
    }

    /**
     * Closing the socket makes the blocked accept throw, which ends acceptLoop.
     */
    fun stop() {
        try { socket?.close() } catch (_: IOException) { }
        socket = null
        workers.shutdownNow()
    }

    // --- accept loop --------------------------------------------------------

    private fun acceptLoop() {
        val s = socket ?: return
        while (!s.isClosed) {
            try {
                val conn = s.accept()
                workers.execute { serve(conn) }
            } catch (e: IOException) {
                // Exceptions caused by stop are not logged, because the socket is already closed.
                if (!s.isClosed) host.log("accept: $e")
            }
        }
    }

    private fun serve(conn: Socket) {
        try {
            // A read stalled for 30 seconds throws; the catch below logs it and the connection
            // closes without a reply.
            conn.soTimeout = 30_000
            val input = conn.getInputStream()

            // --- parse the request line and headers ---------------------
            val head = readHead(input) ?: return
            val lines = head.split("\r\n")
            // "GET /a?b=1 HTTP/1.1" gives method GET and target /a?b=1.
            val requestParts = lines[0].split(" ")
            if (requestParts.size < 2) return
            val method = requestParts[0]
            val target = requestParts[1]

            val headers = JSONObject()
            var contentLength = 0
            for (i in 1 until lines.size) {
                val colon = lines[i].indexOf(':')
                // Lines with no name before the colon are skipped, and a repeated name keeps its
                // last value.
                if (colon > 0) {
                    val name = lines[i].substring(0, colon).trim().lowercase()
                    val value = lines[i].substring(colon + 1).trim()
                    headers.put(name, value)
                    // A non-numeric length counts as 0, so no body is read.
                    if (name == "content-length") contentLength = value.toIntOrNull() ?: 0
                }
            }
            // A Content-Length of 2000000 reads only 1048576 bytes and leaves the rest unread.
            val body = readBody(input, minOf(contentLength, MAX_BODY))

            val exchange = Exchange(
                JSONObject()
                    .put("method", method)
                    .put("url", target)
                    .put("headers", headers)
                    .put("body", if (body.isEmpty()) "" else Base64.encodeToString(body, Base64.NO_WRAP))
                    .toString()
            )
            // Runs on this worker thread, and the response is written only after it returns.
            host.dispatch(exchange)

            // For HEAD the real Content-Length is sent but the body is left out.
            write(conn.getOutputStream(), exchange, method.equals("HEAD", true))
        } catch (e: Exception) {
            host.log("request: $e")
        } finally {
            try { conn.close() } catch (_: IOException) { }
        }
    }

    private companion object {
        const val MAX_HEADER = 32 * 1024
        const val MAX_BODY = 1024 * 1024
        const val ANSWER_TIMEOUT_S = 90L

        private fun readHead(input: InputStream): String? {
            val buf = ByteArray(MAX_HEADER)
            var len = 0
            while (len < buf.size) {
                // Reads one byte at a time so no body bytes are consumed past the blank line.
                val b = input.read()
                if (b < 0) break
                buf[len++] = b.toByte()
                if (len >= 4 && buf[len - 4] == '\r'.code.toByte() && buf[len - 3] == '\n'.code.toByte()
                    && buf[len - 2] == '\r'.code.toByte() && buf[len - 1] == '\n'.code.toByte()) {
                    // ISO-8859-1 maps each byte to one char, and trim drops the final CRLFCRLF.
                    return String(buf, 0, len, StandardCharsets.ISO_8859_1).trim()
                }
            }
            return null
        }

        private fun readBody(input: InputStream, length: Int): ByteArray {
            if (length <= 0) return ByteArray(0)
            val buf = ByteArray(length)
            var off = 0
            while (off < length) {
                // read may return fewer bytes than asked, so the loop repeats; early end of stream
                // returns a shorter copy.
                val n = input.read(buf, off, length - off)
                if (n < 0) break
                off += n
            }
            return if (off == length) buf else buf.copyOf(off)
        }

        private fun write(out: OutputStream, exchange: Exchange, headOnly: Boolean) {
            val body = if (exchange.bodyBase64.isEmpty()) ByteArray(0)
                       else Base64.decode(exchange.bodyBase64, Base64.DEFAULT)
            val sb = StringBuilder("HTTP/1.1 ").append(exchange.status).append(' ')
                .append(reason(exchange.status)).append("\r\n")
            // Invalid JSON throws here and is caught in serve, so no response is written.
            val resHeaders = JSONObject(exchange.headersJson.ifEmpty { "{}" })
            val names = resHeaders.keys()
            while (names.hasNext()) {
                val name = names.next()
                // Framing headers are written by the server itself below.
                if (name.equals("content-length", true) || name.equals("connection", true)) continue
                sb.append(name).append(": ").append(resHeaders.get(name)).append("\r\n")
            }
            sb.append("Content-Length: ").append(body.size).append("\r\n")
              .append("Connection: close\r\n\r\n")
            out.write(sb.toString().toByteArray(StandardCharsets.UTF_8))
            if (!headOnly) out.write(body)
            out.flush()
        }

        /**
         * Codes not listed get "Status", e.g. 302 is written as "HTTP/1.1 302 Status".
         */
        private fun reason(status: Int): String = when (status) {
            200 -> "OK"
            204 -> "No Content"
            400 -> "Bad Request"
            404 -> "Not Found"
            410 -> "Gone"
            500 -> "Internal Server Error"
            502 -> "Bad Gateway"
            504 -> "Gateway Timeout"
            else -> "Status"
        }
    }
}
