/*
 * Tests ForkTorrServeManager and ForkTorrServeService against local stubs. TorrServerStub acts as
 * a running server that keeps the settings it is sent, and TorrReleaseStub serves a release
 * holding a fake binary and counts downloads. The manager's state is read through statusJsonFast()
 * and parsed into a Gson object, and background work is awaited by polling with waitFor. Every
 * stub is added to stubs and closed in tearDown, after the installed binary has been deleted, so
 * each test starts with no binary. noServer points the manager at an address where nothing
 * answers, so start finds no running server.
 */
package com.welrador.forknewbeta.torrserve

import android.app.Application
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.torrserver.TorrReleaseStub
import stubs.torrserver.TorrServerStub

@RunWith(RobolectricTestRunner::class)
class ForkTorrServeManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val stubs = mutableListOf<AutoCloseable>()
    /**
     * A script header followed by 40,000 counter bytes that wrap around through the byte range, so
     * the bytes read back can be compared exactly.
     */
    private val binary = "#!/bin/sh\n".toByteArray() + ByteArray(40_000) { it.toByte() }
    /**
     * A getter: the install target, checked for its content and its executable bit.
     */
    private val binFile get() = File(app.filesDir, "torrserver")

    @After
    fun tearDown() {
        // Deleting first leaves no binary behind for the next test, and the stubs are closed after
        // that.
        runBlocking { ForkTorrServeManager.deleteBinary() }
        stubs.forEach { it.close() }
    }

    private fun status(): JsonObject =
        JsonParser.parseString(ForkTorrServeManager.statusJsonFast()).asJsonObject

    private fun JsonObject.str(key: String) = get(key).asString

    /**
     * Polls every 20 ms for up to 10 s. Unlike idleUntil it never runs the main looper, so only
     * background threads can make cond true.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /** Конфигурирует хост, на котором ничего не отвечает. */
    private fun noServer() = app.setForkTorrServeHost("127.0.0.1:1")

    /**
     * When keys is null, the stub gets the gate, which holds its download until the gate is
     * counted down. When keys are given, the stub is built with that list and no gate. Every stub
     * is registered for closing.
     */
    private fun release(version: String, keys: List<String>? = null, gate: CountDownLatch? = null) =
        (if (keys == null) TorrReleaseStub(version, binary, gate = gate) else TorrReleaseStub(version, binary, keys))
            .also { stubs += it }

    @Test
    fun serviceStartReusesAnsweringServerSendsUploadLimitsAndStops() {
        val settings = JsonObject().apply {
            addProperty("CacheSize", 7)
            add("BitTorr", JsonObject())
        }
        val torr = TorrServerStub("MatriX.135", settings, host = "127.0.0.1:0").also { stubs += it }
        // The host is given with a scheme and a trailing slash, and status later reports url
        // without the slash.
        app.setForkTorrServeHost("http://${torr.host}/")

        // start only queues the service intent. The test builds the service from that intent and
        // runs onCreate and onStartCommand itself.
        ForkTorrServeService.start(app)
        val controller = Robolectric.buildService(
            ForkTorrServeService::class.java, shadowOf(app).nextStartedService
        ).create().startCommand(0, 1)
        val service = controller.get()
        val note = shadowOf(service).lastForegroundNotification
        assertEquals("fork_torrserve", note.channelId)

        // Waits for the settings write. CacheSize 7 must survive, DisableUpload is set both at the
        // top level and inside BitTorr, and UploadRateLimit becomes 1.
        waitFor("upload limits") { torr.settings.has("DisableUpload") }
        val s = status()
        assertTrue(s.get("running").asBoolean)
        assertEquals("MatriX.135", s.str("ping"))
        assertEquals("MatriX.135", s.str("localVersion"))
        assertEquals("http://${torr.host}", s.str("url"))
        // The answering server is reused even though no binary was ever installed.
        assertFalse(s.get("installed").asBoolean)
        assertEquals(7, torr.settings.get("CacheSize").asInt)
        assertEquals(1, torr.settings.get("UploadRateLimit").asInt)
        assertTrue(torr.settings.get("DisableUpload").asBoolean)
        assertTrue(torr.settings.getAsJsonObject("BitTorr").get("DisableUpload").asBoolean)

        ForkTorrServeService.stop(app)
        // stop also only queues an intent, which is fed to the live service as start id 2.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        waitFor("service stop") { shadowOf(service).isStoppedBySelf }
        assertFalse(status().get("running").asBoolean)
        assertEquals("", status().str("ping"))
    }

    @Test
    fun installWritesExecutableBinarySecondCallWaitsAndDeleteClears() = runBlocking {
        noServer()
        // The gate stalls the download, holding the first install at progress 5 with the message
        // "download" while the second call arrives.
        val gate = CountDownLatch(1)
        val rel = release("MatriX.136", gate = gate)

        val first = async(Dispatchers.IO) { ForkTorrServeManager.installBinary() }
        waitFor("download") { status().get("installProgress").asInt == 5 }
        var s = status()
        assertTrue(s.get("installing").asBoolean)
        assertEquals("download", s.str("installMessage"))
        assertFalse(s.get("installed").asBoolean)
        // A second install started during the first has to wait; after 300 ms it must still be
        // pending.
        val second = async(Dispatchers.IO) { ForkTorrServeManager.installBinary() }
        Thread.sleep(300)
        assertFalse(second.isCompleted)

        gate.countDown()
        // Both calls end with the same version, and the release is downloaded only once.
        assertEquals("MatriX.136", first.await().getOrThrow())
        assertEquals("MatriX.136", second.await().getOrThrow())
        assertEquals(1, rel.downloads.get())
        assertArrayEquals(binary, binFile.readBytes())
        assertTrue(binFile.canExecute())
        s = status()
        assertTrue(s.get("installed").asBoolean)
        assertFalse(s.get("installing").asBoolean)
        assertEquals("MatriX.136", s.str("localVersion"))
        assertEquals("MatriX.136", s.str("remoteVersion"))
        assertEquals(100, s.get("installProgress").asInt)
        // Итог установки виден 1.5 с, затем прогресс сбрасывается.
        waitFor("progress reset") { status().get("installProgress").asInt == -1 }

        // deleteBinary also removes a copy stored in codeCacheDir under torrserver_bin.
        val legacy = File(app.codeCacheDir, "torrserver_bin").apply { writeBytes(binary) }
        assertTrue(ForkTorrServeManager.deleteBinary().isSuccess)
        assertFalse(binFile.exists())
        assertFalse(legacy.exists())
        s = status()
        assertFalse(s.get("installed").asBoolean)
        assertEquals("", s.str("localVersion"))
    }

    @Test
    fun startInstallsMissingBinaryAndReportsReleaseWithoutArch() = runBlocking {
        noServer()
        // An empty key list gives a release with no binary for this device. start fails, and
        // startError and installError carry the same text.
        release("MatriX.136", keys = emptyList())

        assertTrue(ForkTorrServeManager.start().isFailure)
        val s = status()
        assertFalse(s.get("running").asBoolean)
        assertFalse(s.get("installed").asBoolean)
        assertTrue(s.str("startError"), s.str("startError").startsWith("no binary for android-"))
        assertEquals(s.str("startError"), s.str("installError"))
    }

    @Test
    fun startUpdatesOutdatedBinaryBeforeLaunch() = runBlocking {
        noServer()
        // use closes the first stub once the install is done, and clearing stubs stops tearDown
        // from closing it a second time.
        release("MatriX.130").use { ForkTorrServeManager.installBinary().getOrThrow() }
        stubs.clear()
        release("MatriX.131")
        // Fetches the remote version in the background. Until it arrives, the local MatriX.130 is
        // still in place.
        ForkTorrServeManager.refreshRemoteVersionAsync()
        waitFor("remote version") { status().str("remoteVersion") == "MatriX.131" }
        assertEquals("MatriX.130", status().str("localVersion"))

        // Сервер не отвечает, обновлённый бинарник запускается через linker, которого здесь нет.
        assertTrue(ForkTorrServeManager.start().isFailure)
        val s = status()
        assertEquals("MatriX.131", s.str("localVersion"))
        assertFalse(s.get("running").asBoolean)
        assertTrue(s.str("startError"), s.str("startError").contains("linker"))
        assertTrue(binFile.canExecute())
    }
}
