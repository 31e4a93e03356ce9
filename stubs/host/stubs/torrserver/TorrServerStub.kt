package stubs.torrserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Stand-in for TorrServer, the outside torrent server that the app launches through Android's
 * linker. It answers the HTTP API the app uses, from the data it is given at start:
 * `GET /echo` with [version]; `POST /settings` `{"action":"get"}` with the stored settings and
 * `{"action":"set","sets":…}` by storing them; `GET /stream/…?link=HASH…&stat` with the peers and
 * download speed of that torrent; `POST /cache` `{"action":"get","hash":…}` with its reader and
 * pieces.
 *
 * [host] is "ip:port" as the manager configures it; port 0 takes a free port (see [host] after start).
 */
class TorrServerStub(
    val version: String,
    settings: JsonObject = JsonObject(),
    private val torrents: Map<String, Torrent> = emptyMap(),
    host: String = "127.0.0.1:8090",
) : AutoCloseable {

    /** One torrent: peers, speed in bytes/s, the reader window and which pieces are complete. */
    class Torrent(
        val activePeers: Int,
        val totalPeers: Int,
        val connectedSeeders: Int,
        val downloadSpeed: Long,
        val reader: Int,
        val end: Int,
        val completed: List<Boolean>,
    )

    /** Settings as last stored through /settings. */
    @Volatile var settings: JsonObject = settings.deepCopy()
        private set

    private val server = HttpServer.create(
        InetSocketAddress(host.substringBeforeLast(':'), host.substringAfterLast(':').toInt()), 0
    )

    /** "ip:port" the server listens on. */
    val host: String get() = "${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 500, e.toString())
            }
        }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&')
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        when {
            ex.requestMethod == "GET" && path == "/echo" -> reply(ex, 200, version)
            ex.requestMethod == "POST" && path == "/settings" -> {
                val req = JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject
                when (req.get("action")?.asString) {
                    "get" -> reply(ex, 200, settings.toString())
                    "set" -> {
                        settings = req.getAsJsonObject("sets") ?: return reply(ex, 400, "no sets")
                        reply(ex, 200, "")
                    }
                    else -> reply(ex, 400, "unknown action")
                }
            }
            ex.requestMethod == "GET" && path.startsWith("/stream") && "stat" in query -> {
                val hash = query["link"].orEmpty()
                val t = torrents[hash] ?: return reply(ex, 404, "no torrent $hash")
                reply(ex, 200, JsonObject().apply {
                    addProperty("hash", hash)
                    addProperty("active_peers", t.activePeers)
                    addProperty("total_peers", t.totalPeers)
                    addProperty("connected_seeders", t.connectedSeeders)
                    addProperty("download_speed", t.downloadSpeed)
                }.toString())
            }
            ex.requestMethod == "POST" && path == "/cache" -> {
                val req = JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject
                val hash = req.get("hash")?.asString.orEmpty()
                val t = torrents[hash] ?: return reply(ex, 404, "no torrent $hash")
                val pieces = JsonArray()
                t.completed.forEachIndexed { i, done ->
                    pieces.add(JsonObject().apply { addProperty("Id", i); addProperty("Completed", done) })
                }
                val reader = JsonObject().apply {
                    addProperty("Start", t.reader)
                    addProperty("Reader", t.reader)
                    addProperty("End", t.end)
                }
                reply(ex, 200, JsonObject().apply {
                    addProperty("Hash", hash)
                    addProperty("PiecesCount", t.completed.size)
                    add("Pieces", pieces)
                    add("Readers", JsonArray().apply { add(reader) })
                }.toString())
            }
            else -> reply(ex, 404, "not found")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
