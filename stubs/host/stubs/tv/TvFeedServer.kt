// Stand-in for the preview feed host https://feed.example: serves the feed files it is given at
// /browseraccount/androidtvrecommend and /browseraccount/tizenrecommend (404 while a feed is null)
// and, under /posters/, a PNG poster for each poster path that a current feed names. Listens with
// TLS on 127.0.0.1:443, where the test JVM's hosts file sends feed.example.
package stubs.tv

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import javax.imageio.ImageIO

class TvFeedServer(
    @Volatile var androidFeed: File?,
    @Volatile var tizenFeed: File?,
    port: Int = 443,
) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(stubServerSslContext())
        createContext("/browseraccount/androidtvrecommend") { sendFeed(it, androidFeed) }
        createContext("/browseraccount/tizenrecommend") { sendFeed(it, tizenFeed) }
        createContext("/posters/") { sendPoster(it) }
        start()
    }

    override fun close() = server.stop(0)

    private fun sendFeed(exchange: HttpExchange, feed: File?) {
        if (feed == null) return send(exchange, 404, ByteArray(0), "text/plain")
        send(exchange, 200, feed.readBytes(), "application/json; charset=utf-8")
    }

    private fun sendPoster(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val named = listOfNotNull(androidFeed, tizenFeed).any { it.readText().contains(path) }
        if (!named) return send(exchange, 404, ByteArray(0), "text/plain")
        send(exchange, 200, posterPng(path.hashCode()), "image/png")
    }

    /** A 2:3 gradient image, coloured by the poster's path. */
    private fun posterPng(seed: Int): ByteArray {
        val image = BufferedImage(80, 120, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until image.height) {
            for (x in 0 until image.width) image.setRGB(x, y, seed xor (x * 0x030201 + y * 0x010203))
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
