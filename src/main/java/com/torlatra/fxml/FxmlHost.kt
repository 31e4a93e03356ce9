/*
 * Runs a local HTTP service whose responses are produced by JavaScript in a headless WebView.
 * start creates one shared host and posts init to the main thread, which loads the page and
 * exposes Bridge to it; startServer runs only when the page calls Bridge.ready. For each incoming
 * exchange, dispatch stores it under a fresh id, tells the page to handle that id, and waits in
 * exchange.await() while the page reads takeRequest and answers through respond. Outgoing requests
 * from the page run on fetchPool, and their results wait in fetchResults until the page collects
 * them with takeFetch.
 */
package com.torlatra.fxml

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.json.JSONArray
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Single-process host:
 * - [FxmlServer] listens on port 8092,
 * - a headless WebView with `service/index.html` parses fxml and runs its
 *   outgoing requests through [Fetcher],
 * - assets are read via the AssetManager,
 * - JSON files are stored in `filesDir`.
 */
class FxmlHost private constructor(val context: Context) {

    companion object {
        const val TAG = "TorlaTra"
        const val PORT = 8092

        /**
         * Volatile together with the synchronized start and get lets any thread read the single
         * instance.
         */
        @Volatile private var instance: FxmlHost? = null

        @JvmStatic
        @Synchronized
        fun start(context: Context): FxmlHost {
            // Later calls return the first host unchanged, so the context passed to them is not
            // used.
            instance?.let { return it }
            // Keeping the application context means the host does not hold on to an Activity for
            // the life of the process.
            val host = FxmlHost(context.applicationContext)
            instance = host
            // WebView must be created on the main thread, so init is posted there and start
            // returns before the page begins loading.
            host.main.post { host.init() }
            return host
        }

        @JvmStatic
        @Synchronized
        fun get(): FxmlHost? = instance

        /** LAN addresses of this device (site-local IPv4 only). */
        @JvmStatic
        fun lanIpv4(): List<String> {
            val result = mutableListOf<String>()
            try {
                // Any exception ends the scan and returns whatever addresses were collected so
                // far, possibly none.
                for (iface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!iface.isUp || iface.isLoopback) continue
                    for (addr in Collections.list(iface.inetAddresses)) {
                        if (addr is Inet4Address && addr.isSiteLocalAddress()) {
                            addr.hostAddress?.let { result.add(it) }
                        }
                    }
                }
            } catch (_: Exception) {
            }
            return result
        }
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * TLS setup and every page fetch share these eight threads, so a ninth concurrent fetch waits
     * in the queue.
     */
    private val fetchPool = Executors.newFixedThreadPool(8)
    /**
     * Only dispatch draws from this counter; fetch ids are chosen by the page, so the two maps use
     * separate id spaces.
     */
    private val ids = AtomicInteger()
    private val requests = ConcurrentHashMap<Int, FxmlServer.Exchange>()
    /**
     * Holds each finished fetch until the page takes it; a repeated id overwrites an uncollected
     * result.
     */
    private val fetchResults = ConcurrentHashMap<Int, String>()

    private var web: WebView? = null
    private var server: FxmlServer? = null

    @Volatile private var status: String = "запуск"
    @Volatile private var listening: Boolean = false

    private var onReady: (() -> Unit)? = null

    private val logLines = LinkedList<String>()

    fun status(): String = status

    fun isListening(): Boolean = listening

    fun recentLog(): List<String> = synchronized(logLines) { ArrayList(logLines) }

    fun setOnReadyListener(listener: (() -> Unit)?) {
        onReady = listener
        // If the server is already up, the listener is posted at once; otherwise startServer posts
        // it after a successful start.
        if (listening) main.post { listener?.invoke() }
    }

    /** Logs a line to Logcat and keeps the last 40 lines for [recentLog]. */
    fun log(line: String) {
        Log.i(TAG, line)
        synchronized(logLines) {
            logLines.add(line)
            // Keeps at most 40 lines, dropping the oldest first.
            while (logLines.size > 40) logLines.removeFirst()
        }
    }

    private fun init() {
        // TLS setup runs on a pool thread so it does not block the main thread while the WebView
        // is built.
        fetchPool.execute { Fetcher.initTls(context) }
        try {
            val view = WebView(context)
            web = view
            view.settings.apply {
                javaScriptEnabled = true
                allowFileAccess = true
                @Suppress("DEPRECATION")
                allowFileAccessFromFileURLs = true
                @Suppress("DEPRECATION")
                allowUniversalAccessFromFileURLs = false
            }
            view.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
                    if (msg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        log("js ${msg.message()} (${msg.sourceId()}:${msg.lineNumber()})")
                    }
                    // Returning true stops the default console output, so only ERROR messages are
                    // recorded, through log.
                    return true
                }
            }
            // The page reaches every Bridge method through the global name FxmlNative.
            view.addJavascriptInterface(Bridge(), "FxmlNative")
            view.loadUrl("file:///android_asset/service/index.html")
            status = "загрузка парсера"
        } catch (t: Throwable) {
            status = "ошибка WebView: $t"
            log(status)
        }
    }

    private fun js(code: String) {
        // evaluateJavascript must be called on the main thread; the result is ignored, and nothing
        // runs if the WebView was never created.
        main.post { web?.evaluateJavascript(code, null) }
    }

    // ---- server -> parser -------------------------------------------------

    internal fun dispatch(exchange: FxmlServer.Exchange) {
        // The exchange is stored before the page is notified, so takeRequest can already find it
        // under this id.
        val id = ids.incrementAndGet()
        requests[id] = exchange
        try {
            // The guard turns the call into a no-op when the page has not defined its handler.
            js("window.__fxmlHandle && __fxmlHandle($id)")
            exchange.await()
        } finally {
            // Removal happens even if await throws, so a late respond for this id finds nothing
            // and does nothing.
            requests.remove(id)
        }
    }

    private fun startServer() {
        // Repeated ready calls do not create a second server.
        if (server != null) return
        val s = FxmlServer(this, PORT)
        server = s
        try {
            s.start()
            listening = true
            status = "работает"
            log("listening on 127.0.0.1:$PORT")
            main.post { onReady?.invoke() }
        } catch (e: IOException) {
            // Clearing the field lets a later ready call try to start again.
            server = null
            listening = false
            status = "порт $PORT занят: ${e.message}"
            log(status)
        }
    }

    // ---- JS bridge --------------------------------------------------------

    /** filesDir-relative file for a plain name. */
    private fun file(name: String?): File? =
        if (name.isNullOrBlank() || !name.matches(Regex("[\\w.-]+"))) null
        else File(context.filesDir, name)

    /** Asset path validation — JS may only touch the embedded service/ folder. */
    private fun safeAssetPath(path: String?): String? {
        if (path.isNullOrBlank()) return null
        // Backslashes become slashes and leading slashes are dropped, so "\\service\\app.js"
        // becomes "service/app.js".
        val p = path.replace('\\', '/').trimStart('/')
        if (p.contains("..") || p.startsWith("/")) return null
        // An exact prefix check: "service/app.js" passes, while "services/x" and "servicex" are
        // rejected.
        if (p == "service" || p.startsWith("service/")) return p
        return null
    }

    inner class Bridge {
        /** Parser finished loading -> start serving clients. */
        @JavascriptInterface
        fun ready() {
            log("parser loaded")
            startServer()
        }

        @JavascriptInterface
        fun log(msg: String?) {
            this@FxmlHost.log(msg ?: "")
        }

        /** Request descriptor for [id]. */
        @JavascriptInterface
        fun takeRequest(id: Int): String = requests[id]?.requestJson ?: "{}"

        /** Parser's full fxml response. */
        @JavascriptInterface
        fun respond(id: Int, status: Int, headersJson: String?, bodyBase64: String?) {
            // Unknown or already removed ids are ignored; null headers and body become "{}" and
            // "".
            requests[id]?.complete(status, headersJson ?: "{}", bodyBase64 ?: "")
        }

        /** Runs a request through [Fetcher] off the main thread; JS picks the result up via [takeFetch]. */
        @JavascriptInterface
        fun fetch(
            id: Int,
            url: String?,
            method: String?,
            headersJson: String?,
            bodyBase64: String?,
            timeoutMs: Int,
        ) {
            // Runs off the JavaBridge thread; the page is notified through __fxmlFetchDone and
            // then calls takeFetch.
            fetchPool.execute {
                val result = Fetcher.fetch(
                    url ?: "", method ?: "GET", headersJson, bodyBase64,
                    if (timeoutMs > 0) timeoutMs else 20000,
                )
                // The result is stored before the page is told about it, so takeFetch finds it.
                fetchResults[id] = result
                js("__fxmlFetchDone($id)")
            }
        }

        /**
         * remove makes each result one-shot; a second call for the same id gets the error JSON.
         */
        @JavascriptInterface
        fun takeFetch(id: Int): String = fetchResults.remove(id) ?: "{\"error\":\"no result\"}"

        @JavascriptInterface
        fun lanAddresses(): String = JSONArray(lanIpv4()).toString()

        // ---- embedded assets --------------------------------------------

        @JavascriptInterface
        fun listAssets(dir: String?): String {
            val d = safeAssetPath(dir) ?: return "[]"
            return try {
                // Entries are returned as a JSON array of names; a missing folder or a failure
                // gives "[]".
                JSONArray((context.assets.list(d) ?: emptyArray()).toList()).toString()
            } catch (_: Exception) {
                "[]"
            }
        }

        @JavascriptInterface
        fun assetExists(path: String?): Boolean {
            val p = safeAssetPath(path) ?: return false
            return try {
                context.assets.open(p).close()
                true
            } catch (_: Exception) {
                // AssetManager.open() fails for directories; list() is the way to check them
                val parent = p.substringBeforeLast('/', "")
                val name = p.substringAfterLast('/')
                // A path without a slash, such as "service" itself, has an empty parent and is
                // reported missing when open fails.
                parent.isNotEmpty() &&
                    (context.assets.list(parent) ?: emptyArray()).contains(name)
            }
        }

        @JavascriptInterface
        fun readAsset(path: String?): String? {
            val p = safeAssetPath(path) ?: return null
            return try {
                // The whole asset is decoded as UTF-8; any failure returns null to the page.
                context.assets.open(p).use { ins ->
                    ins.bufferedReader(StandardCharsets.UTF_8).readText()
                }
            } catch (_: Exception) {
                null
            }
        }

        @JavascriptInterface
        fun readAssetBase64(path: String?): String? {
            val p = safeAssetPath(path) ?: return null
            return try {
                // NO_WRAP keeps the encoded string free of line breaks for JavaScript.
                context.assets.open(p).use { ins ->
                    Base64.encodeToString(ins.readBytes(), Base64.NO_WRAP)
                }
            } catch (_: Exception) {
                null
            }
        }

        // ---- files in filesDir ------------------------------------------

        @JavascriptInterface
        fun fileExists(name: String?): Boolean = file(name)?.isFile == true

        @JavascriptInterface
        fun readFile(name: String?): String? {
            val f = file(name) ?: return null
            if (!f.isFile) return null
            return try {
                f.inputStream().use { ins ->
                    val len = f.length().toInt()
                    val buf = ByteArray(len)
                    var read = 0
                    while (read < len) {
                        val n = ins.read(buf, read, len - read)
                        if (n < 0) break
                        read += n
                    }
                    String(buf, 0, read, StandardCharsets.UTF_8)
                }
            } catch (_: IOException) {
                null
            }
        }

        @JavascriptInterface
        fun writeFile(name: String?, data: String?) {
            val f = file(name) ?: return
            try {
                // Replaces the whole file; null data writes an empty file, and errors are logged
                // rather than passed to JS.
                f.outputStream().use { it.write((data ?: "").toByteArray(StandardCharsets.UTF_8)) }
            } catch (e: IOException) {
                log("writeFile $name: $e")
            }
        }

        @JavascriptInterface
        fun deleteFile(name: String?) {
            // The result of delete is ignored, so a missing file is not reported.
            file(name)?.delete()
        }
    }
}
