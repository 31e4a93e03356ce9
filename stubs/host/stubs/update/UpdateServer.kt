// Stand-in for the app's update server (appinfo/version_apk.php and the APK it names), for runs and
// tests on this machine. Point ApkUpdateChecker at [versionUrl] through its version_url setting.
package stubs.update

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Serves one build: `/appinfo/version_apk.php` answers
 * `{"stable":{"version","version_code","url","timestamp"}}` for it, and `url` serves [apk].
 * Listens on 127.0.0.1:[port] (0 picks a free port). With [hold], each APK answer stops after half
 * the file until the test releases a permit (in arrival order).
 */
class UpdateServer(
    private val version: String,
    private val versionCode: Int,
    private val apk: File,
    private val timestamp: Long = apk.lastModified() / 1000,
    port: Int = 0,
    private val hold: Semaphore? = null,
) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Number of version queries answered. */
    val versionHits = AtomicInteger()

    /** Number of APK requests begun. */
    val apkHits = AtomicInteger()

    val versionUrl: String
    val apkUrl: String

    init {
        val base = "http://127.0.0.1:${server.address.port}"
        versionUrl = "$base/appinfo/version_apk.php"
        apkUrl = "$base/apk/${apk.name}"
        server.createContext("/appinfo/version_apk.php") { ex ->
            versionHits.incrementAndGet()
            val stable = JSONObject()
                .put("version", version)
                .put("version_code", versionCode)
                .put("url", apkUrl)
                .put("timestamp", timestamp)
            send(ex, 200, "application/json", JSONObject().put("stable", stable).toString().toByteArray())
        }
        server.createContext("/apk/") { ex ->
            if (ex.requestURI.path == "/apk/${apk.name}" && apk.isFile) {
                apkHits.incrementAndGet()
                val body = apk.readBytes()
                ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use {
                    it.write(body, 0, body.size / 2)
                    it.flush()
                    hold?.acquire()
                    it.write(body, body.size / 2, body.size - body.size / 2)
                }
            } else {
                send(ex, 404, "text/plain", "not found".toByteArray())
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
