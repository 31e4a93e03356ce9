// Stand-in for the VilkaDB search at http://search-host.example/VilkaDB/: answers
// ?id=search&search=…&box_client=androidsearch with those items of the data file it is given
// ({"items":[…]}) whose title or subtitle contains the query, ignoring case, in the
// android_tv_search format. Listens on 127.0.0.1:80, where the test JVM's hosts file sends
// search-host.example.
package stubs.tv

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class TvSearchServer(private val items: File, port: Int = 80) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/VilkaDB/") { answer(it) }
        start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val query = params["search"]?.trim().orEmpty()
        if (params["id"] != "search" || params["box_client"] != "androidsearch" || query.isEmpty()) {
            return send(exchange, 400, "{}")
        }
        val results = JsonArray()
        JsonParser.parseString(items.readText()).asJsonObject.getAsJsonArray("items").forEach { item ->
            val text = listOf("title", "subtitle").joinToString(" ") { item.asJsonObject[it]?.asString.orEmpty() }
            if (text.contains(query, ignoreCase = true)) results.add(item)
        }
        val body = JsonObject().apply {
            addProperty("format", "android_tv_search")
            add("results", results)
        }
        send(exchange, 200, body.toString())
    }

    private fun send(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
