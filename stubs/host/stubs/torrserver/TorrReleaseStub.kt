/*
 * Each request under /torr/ runs handle on the server's cached thread pool, so a download held at
 * the gate does not block other requests. An exception in handle is answered with status 500 and
 * the exception's text. reply sends an empty body with length -1, which announces no body. Any
 * other name under /torr/ gets 404.
 */
package stubs.torrserver

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for https://releases.yourok.ru/torr/ (TorrServer's release site): serves
 * `server_release.json` with [version] and a link per arch key in [archKeys] to the binary, and
 * the binary [binary] itself. Listens with TLS on 127.0.0.1:443 with stubs/certs/stub-server.p12;
 * the test JVM maps releases.yourok.ru to 127.0.0.1 and trusts that certificate.
 *
 * A download waits until [gate] (if given) is opened; [downloads] counts the binaries served.
 */
class TorrReleaseStub(
    val version: String,
    private val binary: ByteArray,
    private val archKeys: List<String> = listOf("android-amd64", "android-386", "android-arm64", "android-arm7"),
    private val gate: CountDownLatch? = null,
    port: Int = 443,
    keyStore: File = File("stubs/certs/stub-server.p12"),
) : AutoCloseable {

    val downloads = AtomicInteger()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val password = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password) }
        server.httpsConfigurator = HttpsConfigurator(
            SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        )
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/torr/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 500, e.toString().toByteArray())
            }
        }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val name = ex.requestURI.path.removePrefix("/torr/")
        when {
            name == "server_release.json" -> {
                val links = JsonObject()
                archKeys.forEach { links.addProperty(it, "https://releases.yourok.ru/torr/TorrServer-$it") }
                reply(ex, 200, JsonObject().apply {
                    addProperty("version", version)
                    add("links", links)
                }.toString().toByteArray())
            }
            name.removePrefix("TorrServer-") in archKeys -> {
                gate?.await(30, TimeUnit.SECONDS)
                downloads.incrementAndGet()
                reply(ex, 200, binary)
            }
            else -> reply(ex, 404, "not found".toByteArray())
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
