/*
 * Drives the FxmlHost service end to end under Robolectric. started() boots the host, waits for
 * its private WebView, and plays the page's part by calling ready() on the registered bridge. Each
 * HTTP test then sends a real request from a pool thread with OkHttp. It waits with handedId until
 * the host evaluates __fxmlHandle(id) in the WebView, and then answers, or stays silent, through
 * the bridge. The fetch test runs the other way: the bridge calls a local HttpServer, and the
 * outcome is read with takeFetch once __fxmlFetchDone(id) has been evaluated. Bodies cross the
 * bridge as Base64 text built by b64, and the last test checks that file and asset calls refuse
 * names that reach outside their roots.
 */
package com.welrador.forknewbeta

import android.util.Base64
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import com.torlatra.fxml.FxmlHost
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FxmlHostTest {

    /**
     * A cached pool lets each call() block its own thread in execute() until the host answers,
     * which keeps the test thread free to pump the main looper.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * A read timeout of 100 s sits above the host's 90 s wait, so unansweredRequestEndsIn504 sees
     * the 504 rather than a client-side timeout.
     */
    private val client = OkHttpClient.Builder().readTimeout(100, TimeUnit.SECONDS).build()

    /** Starts the host as the app does and returns its WebView and the bridge registered on it. */
    private fun started(): Pair<WebView, FxmlHost.Bridge> {
        val host = FxmlHost.start(RuntimeEnvironment.getApplication())
        // The WebView sits in a private field named web and is set later on the main looper, hence
        // the reflection and the wait that follows.
        val field = FxmlHost::class.java.getDeclaredField("web").apply { isAccessible = true }
        idleUntil("WebView") { field.get(host) != null }
        val web = field.get(host) as WebView
        // The WebView must already point at the bundled service page before its bridge is looked
        // up under the name FxmlNative.
        assertEquals("file:///android_asset/service/index.html", shadowOf(web).lastLoadedUrl)
        val bridge = shadowOf(web).getJavascriptInterface("FxmlNative") as FxmlHost.Bridge
        // Stands in for the page script calling FxmlNative.ready(). Only after this call is the
        // host expected to listen, and status() becomes the failure message if it does not.
        bridge.ready()
        assertTrue(host.status(), host.isListening())
        return web to bridge
    }

    /**
     * Sends the request off the test thread and returns a Future, because the reply can only come
     * after the test answers through the bridge. A null body sends no body, as HEAD and GET need,
     * and toRequestBody(null) sets no content type.
     */
    private fun call(method: String, body: String?): Future<okhttp3.Response> = pool.submit(Callable {
        val req = Request.Builder().url("http://127.0.0.1:8092/p?q=1")
            .header("X-In", "a").method(method, body?.toRequestBody(null)).build()
        client.newCall(req).execute()
    })

    /** Waits for the host to hand a request to the page and returns its id. */
    private fun handedId(web: WebView, last: String?): Int {
        // Waits for a new __fxmlHandle( call. Comparing against last keeps an earlier request's
        // evaluation from being taken for this one.
        idleUntil("__fxmlHandle") { shadowOf(web).lastEvaluatedJavascript.let { it != last && it?.contains("__fxmlHandle(") == true } }
        // Extracts the decimal id; for example, __fxmlHandle(3) yields 3.
        return Regex("__fxmlHandle\\((\\d+)\\)").find(shadowOf(web).lastEvaluatedJavascript)!!.groupValues[1].toInt()
    }

    /**
     * NO_WRAP keeps the Base64 on a single line, so it compares equal to the strings in the host's
     * JSON.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    @Test
    fun requestReachesPageAndItsAnswerGoesBack() {
        val (web, bridge) = started()
        val post = call("POST", "hello")
        val id = handedId(web, shadowOf(web).lastEvaluatedJavascript)
        // The handed request is JSON holding the method, the path with its query, header names in
        // lower case, and the body as Base64.
        val req = JSONObject(bridge.takeRequest(id))
        assertEquals("POST", req.getString("method"))
        assertEquals("/p?q=1", req.getString("url"))
        assertEquals("a", req.getJSONObject("headers").getString("x-in"))
        assertEquals(b64("hello"), req.getString("body"))
        // Response headers go over as a JSON object string and the body as Base64; status 201 and
        // X-Out must reach the client unchanged.
        bridge.respond(id, 201, """{"X-Out":"b"}""", b64("answer"))
        post.get(10, TimeUnit.SECONDS).use {
            assertEquals(201, it.code)
            assertEquals("b", it.header("X-Out"))
            assertEquals("answer", it.body!!.string())
        }

        // For HEAD the page still answers with the 6-byte body "answer". The client gets
        // Content-Length 6 but receives no body bytes.
        val head = call("HEAD", null)
        val headId = handedId(web, shadowOf(web).lastEvaluatedJavascript)
        bridge.respond(headId, 200, "{}", b64("answer"))
        head.get(10, TimeUnit.SECONDS).use {
            assertEquals(200, it.code)
            assertEquals("6", it.header("Content-Length"))
            assertEquals(0, it.body!!.bytes().size)
        }
    }

    /** The host waits FxmlServer.ANSWER_TIMEOUT_S (90 s) for the page, so this test takes 90 s. */
    @Test
    fun unansweredRequestEndsIn504() {
        val (web, bridge) = started()
        val get = call("GET", null)
        val id = handedId(web, shadowOf(web).lastEvaluatedJavascript)
        // This wait outlasts the host's limit, and the 504 it yields carries an empty body.
        get.get(100, TimeUnit.SECONDS).use {
            assertEquals(504, it.code)
            assertEquals("", it.body!!.string())
        }
        // The request is gone: a late answer finds nothing.
        assertEquals("{}", bridge.takeRequest(id))
    }

    @Test
    fun fetchReturnsServerAnswerOrError() {
        val (web, bridge) = started()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = "${ex.requestMethod} ${ex.requestHeaders.getFirst("X-In")} ${ex.requestBody.readBytes().decodeToString()}"
            ex.responseHeaders.add("X-Out", "b")
            ex.sendResponseHeaders(202, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/x"
            // The id 7001 ties this fetch both to its done signal and to takeFetch; headers travel
            // as a JSON string and the body as Base64.
            bridge.fetch(7001, url, "PUT", """{"X-In":"a"}""", b64("hi"), 5000)
            // Completion is signalled by evaluating exactly __fxmlFetchDone(id) in the WebView,
            // after which the result waits to be taken.
            idleUntil("fetch done") { shadowOf(web).lastEvaluatedJavascript == "__fxmlFetchDone(7001)" }
            // The fetch result holds the status, header names in lower case, and a Base64 body.
            val res = JSONObject(bridge.takeFetch(7001))
            assertEquals(202, res.getInt("status"))
            assertEquals("b", res.getJSONObject("headers").getString("x-out"))
            assertEquals("PUT a hi", String(Base64.decode(res.getString("body"), Base64.DEFAULT)))
        } finally {
            // Stopping in finally frees the port even when an assert fails. The 7002 fetch below
            // relies on that port now refusing connections.
            server.stop(0)
        }
        // Nothing listens on that port any more.
        bridge.fetch(7002, "http://127.0.0.1:${server.address.port}/x", "GET", null, null, 5000)
        idleUntil("fetch error") { shadowOf(web).lastEvaluatedJavascript == "__fxmlFetchDone(7002)" }
        // A failed connection comes back through the same done signal, with an error field instead
        // of a status.
        assertTrue(JSONObject(bridge.takeFetch(7002)).has("error"))
    }

    @Test
    fun fileAndAssetCallsStayInFilesDirAndService() {
        val (_, bridge) = started()
        // mkdirs ensures filesDir exists, so outside.json can be placed in its parent, one level
        // above the bridge's root.
        val filesDir = FxmlHost.get()!!.context.filesDir.apply { mkdirs() }
        File(filesDir.parentFile, "outside.json").writeText("secret")
        bridge.writeFile("inside.json", "ok")
        assertEquals("ok", bridge.readFile("inside.json"))
        // A relative escape and an absolute path are both refused: each reads as not existing and
        // returns null content.
        for (name in listOf("../outside.json", "/etc/hostname")) {
            assertFalse(name, bridge.fileExists(name))
            assertNull(name, bridge.readFile(name))
        }
        // Writing and deleting under an escaping name must leave the outer file untouched, which
        // its unchanged text confirms.
        bridge.writeFile("../outside.json", "x")
        bridge.deleteFile("../outside.json")
        assertEquals("secret", File(filesDir.parentFile, "outside.json").readText())

        assertTrue(bridge.listAssets("service").contains("index.html"))
        // Backslashes are accepted as separators for an asset under service.
        assertTrue(bridge.readAsset("\\service\\index.html")!!.contains("FxmlNative.ready()"))
        // Both a .. segment, even one that lands back inside service, and a sibling folder whose
        // name only begins with service are refused by every asset call.
        for (path in listOf("service/../service/index.html", "servicex/index.html")) {
            assertNull(path, bridge.readAsset(path))
            assertNull(path, bridge.readAssetBase64(path))
            assertFalse(path, bridge.assetExists(path))
        }
        // Listing the asset root returns an empty JSON array.
        assertEquals("[]", bridge.listAssets("/"))
    }
}
