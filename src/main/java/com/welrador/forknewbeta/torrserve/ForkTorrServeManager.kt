/*
 * Manages a local torrent-server binary for the app: it installs or updates the binary, writes its
 * settings file, starts and stops it as a child process, and reports its status. Installation
 * fetches a release JSON, picks the download link for the device ABI, streams the file to a temp
 * file and moves it into filesDir, publishing progress through volatile fields. statusJsonFast
 * reads those fields and the cached ping, version and running values without network calls, while
 * the async refresh methods update them on the IO scope. startTorrProcess passes the data
 * directory that ensureSettings writes settings.json into, and restart clears torrProcess under
 * lock before starting again.
 */
package com.welrador.forknewbeta.torrserve

import android.content.Context
import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.welrador.forknewbeta.ForkApplication
import com.welrador.forknewbeta.net.HttpHelper
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ForkTorrServeManager {
    private const val TAG = "ForkTorrServe"
    private const val RELEASE_JSON = "https://releases.yourok.ru/torr/server_release.json"

    /**
     * Resolved on each access, so every file path below follows the application context.
     */
    private val appCtx: Context get() = ForkApplication.context

    /**
     * Handle of the running child; stopProcessLocked destroys it and always resets it to null.
     */
    @Volatile internal var torrProcess: Process? = null
    internal val installLock = Any()

    /**
     * SupervisorJob keeps one failed background job (ping, refresh, progress reset) from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Shared client for release.json, the settings API and ping; pingInternal derives a client
     * from it with its own timeouts.
     */
    internal val http = HttpHelper.getOkHttpClient(8_000)

    /** Клиент для загрузки бинарника — с длинными таймаутами. */
    private val httpDownload = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.MINUTES)
        .build()

    /**
     * Guards torrProcess; restart takes it around stopProcessLocked.
     */
    internal val lock = Any()
    /**
     * The cached* fields hold the last known values for statusJsonFast; an empty string means
     * unknown.
     */
    @Volatile internal var cachedPing: String = ""
    @Volatile internal var cachedRemoteVersion: String = ""
    @Volatile internal var cachedLocalVersion: String = ""
    @Volatile internal var cachedRunning: Boolean = false
    /**
     * -1 means no install in progress or failed; 0 to 100 track installBinaryLocked's stages.
     */
    @Volatile internal var installProgress: Int = -1
    @Volatile internal var installMessage: String = ""
    @Volatile private var lastInstallError: String = ""
    @Volatile internal var lastStartError: String = ""
    /**
     * Volatile so that threads on the IO dispatcher and callers reading status see each other's
     * writes without holding a lock.
     */
    @Volatile internal var installDeferred: CompletableDeferred<Result<String>>? = null

    @Volatile internal var installRunning: Boolean = false

    internal fun binaryFile(): File = File(appCtx.filesDir, "torrserver")
    internal fun legacyLibBinaryFile(): File =
        File(appCtx.applicationInfo.dataDir, "lib/libtorrserver.so")
    private fun legacyBinaryFile(): File = binaryFile()
    internal fun legacyCodeCacheBinaryFile(): File = File(appCtx.codeCacheDir, "torrserver_bin")
    /**
     * mkdirs runs on every call, so settingsFile() and the process's --path always point to an
     * existing directory.
     */
    private fun dataDir(): File = File(appCtx.filesDir, "torrserve_data").also { it.mkdirs() }
    private fun settingsFile(): File = File(dataDir(), "settings.json")
    internal fun logFile(): File = File(appCtx.filesDir, "torrserver.log")

    /** Оценка размера бинарника, если сервер не отдал Content-Length. */
    private const val ESTIMATED_BINARY_BYTES = 72L * 1024 * 1024

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * 64 * 1024 * 1024 = 67108864 bytes, written as CacheSize.
     */
    private val TORR_CACHE_SIZE_BYTES = 64 * 1024 * 1024L
    /** «Предзагрузка кэша» в TorrServe, %. */
    private const val TORR_PRELOAD_CACHE_PERCENT = 50
    /**
     * Written as UploadRateLimit beside DisableUpload = true.
     */
    private const val TORR_UPLOAD_RATE_LIMIT_KB = 1

    /**
     * Merges defaults into settings.json inside the data directory that startTorrProcess passes
     * with --path.
     */
    internal fun ensureSettings() {
        try {
            val root = if (settingsFile().exists()) {
                // Gson returns null for an empty file, which the elvis turns into an empty object;
                // malformed JSON throws and the catch leaves the file as it was.
                Gson().fromJson(settingsFile().readText(), JsonObject::class.java)
                    ?: JsonObject()
            } else {
                JsonObject()
            }
            // Значения по умолчанию, только если поля ещё не заданы
            if (!root.has("RetrackersMode")) root.addProperty("RetrackersMode", 1)
            if (!root.has("RemoveCacheOnDrop")) root.addProperty("RemoveCacheOnDrop", false)
            // Остальные параметры перезаписываются всегда
            root.addProperty("TorrentDisconnectTimeout", 120)
            // 64MB — RAM-кэш.
            root.addProperty("CacheSize", TORR_CACHE_SIZE_BYTES)
            root.addProperty("PreloadCache", TORR_PRELOAD_CACHE_PERCENT)
            // Also applies the upload limits inside a nested BitTorr object if the existing file
            // has one.
            applyUploadLimitFields(root)
            settingsFile().writeText(root.toString())
        } catch (e: Exception) {
            Log.e(TAG, "ensureSettings", e)
        }
    }

    fun configuredHost(): String = appCtx.forkTorrServeHostRaw()
        .trim()
        .removePrefix("http://")
        .removePrefix("https://")
        .trimEnd('/')
        .ifEmpty { DEFAULT_FORK_TORRSERVE_HOST }

    fun configuredUrl(): String = "http://${configuredHost()}"

    internal fun configuredPort(): Int {
        // With no colon, substringAfterLast returns "8090"; "host:abc" gives null and then 8090,
        // and "host:99999" is clamped to 65535.
        val port = configuredHost().substringAfterLast(':', "8090").toIntOrNull()
        return port?.coerceIn(1, 65535) ?: 8090
    }

    internal fun configuredBindIp(): String {
        val host = configuredHost()
        // A host without a port is treated as a name, and the server binds to loopback.
        if (!host.contains(':')) return "127.0.0.1"
        val ip = host.substringBeforeLast(':').trim()
        return ip.takeIf { it.isNotEmpty() && !it.equals("localhost", true) } ?: "127.0.0.1"
    }

    fun isEnabled(): Boolean = appCtx.forkTorrServeEnabled

    fun setEnabled(enabled: Boolean) {
        appCtx.forkTorrServeEnabled = enabled
        debug("setEnabled($enabled)")
    }

    fun isBinaryInstalled(): Boolean {
        // Checking installation can copy a binary from an old location first, so this call may
        // touch the disk.
        ensureBinaryMigrated()
        val bin = binaryFile()
        return bin.exists() && bin.length() > 0L
    }

    /** Переносит бинарник из lib/ или codeCache в filesDir и делает executable. */
    internal fun ensureBinaryMigrated() {
        val dest = binaryFile()
        // A non-empty destination is never overwritten; migration happens only when filesDir has
        // no usable binary.
        if (dest.exists() && dest.length() > 0L) return
        // The lib/ copy is tried before the codeCache copy; if a copy throws, the next candidate
        // is tried.
        for (candidate in listOf(legacyLibBinaryFile(), legacyCodeCacheBinaryFile())) {
            if (!candidate.exists() || candidate.length() == 0L) continue
            try {
                candidate.copyTo(dest, overwrite = true)
                markBinaryExecutable(dest)
                debug("ensureBinaryMigrated: copied ${candidate.absolutePath} -> ${dest.absolutePath}")
                return
            } catch (e: Exception) {
                Log.e(TAG, "ensureBinaryMigrated from ${candidate.name}", e)
            }
        }
    }

    internal fun markBinaryExecutable(file: File) {
        // The File calls set read and execute for everyone and write for the owner; the chmod
        // below then sets mode 0700, owner only.
        file.setReadable(true, false)
        file.setWritable(true, true)
        file.setExecutable(true, false)
        try {
            // A chmod failure is only logged; installBinaryLocked checks canExecute afterwards.
            Os.chmod(
                file.absolutePath,
                OsConstants.S_IRUSR or OsConstants.S_IWUSR or OsConstants.S_IXUSR
            )
        } catch (e: Exception) {
            debug("markBinaryExecutable chmod: ${e.message}")
        }
    }

    /** Возвращает -1 если бинарник уже установлен и прогресс устарел. */
    private fun effectiveInstallProgress(): Int {
        // Values outside 0..99 (-1 idle or failed, 100 done) are returned unchanged.
        if (installProgress !in 0..99) return installProgress
        if (isBinaryInstalled() && !installRunning) {
            // Only 1..99 is reset: a stale 45 left after the binary exists and nothing is
            // installing becomes -1, while 0 is returned as is.
            if (installProgress in 1..99) {
                installProgress = -1
                installMessage = ""
                return -1
            }
        }
        return installProgress
    }

    /** Статус из кэша — без сетевых запросов. */
    fun statusJsonFast(): String {
        // No network, but isBinaryInstalled can still run the file migration.
        return JsonObject().apply {
            addProperty("enabled", isEnabled())
            addProperty("installed", isBinaryInstalled())
            addProperty("running", cachedRunning)
            addProperty("ping", cachedPing)
            addProperty("url", configuredUrl())
            addProperty("arch", archKey())
            addProperty("localVersion", localVersionLabel())
            addProperty("remoteVersion", cachedRemoteVersion)
            addProperty("installProgress", effectiveInstallProgress())
            addProperty("installMessage", installMessage)
            addProperty("installError", lastInstallError)
            addProperty("startError", lastStartError)
            addProperty("installing", installRunning)
        }.toString()
    }

    /**
     * The /echo reply from a running server takes priority, then the version recorded at install,
     * then just "installed".
     */
    internal fun localVersionLabel(): String = when {
        cachedPing.isNotEmpty() -> cachedPing
        cachedLocalVersion.isNotEmpty() -> cachedLocalVersion
        isBinaryInstalled() -> "installed"
        else -> ""
    }

    fun pingCached(): String = cachedPing

    fun refreshStatusAsync() {
        scope.launch { refreshStatusJob() }
    }

    /** Обновить версию в фоне — значение потом в statusJsonFast(). */
    fun refreshRemoteVersionAsync() {
        scope.launch { refreshRemoteVersionJob() }
    }

    private fun archKey(): String {
        // Index 0 is the primary ABI; any ABI not matched below, including armeabi-v7a, maps to
        // the 32-bit ARM build.
        val abi = Build.SUPPORTED_ABIS[0]
        return when (abi) {
            "x86_64" -> "android-amd64"
            "x86" -> "android-386"
            "arm64-v8a" -> "android-arm64"
            else -> "android-arm7"
        }
    }

    internal suspend fun fetchRemoteVersionLabel(): String = withContext(Dispatchers.IO) {
        fetchRemoteVersionLabelJob()
    }

    /**
     * Every run of digits is one part: "MatriX.135.2" gives [135, 2]; a run too long for Int
     * becomes 0.
     */
    private fun versionParts(v: String): List<Int> =
        Regex("\\d+").findAll(v).map { it.value.toIntOrNull() ?: 0 }.toList()

    private fun compareVersions(a: String, b: String): Int {
        val ap = versionParts(a)
        val bp = versionParts(b)
        // Missing parts count as 0, so "1.2" equals "1.2.0", and "136" beats "135.2" at the first
        // part; two strings without digits compare equal.
        for (i in 0 until maxOf(ap.size, bp.size)) {
            val ai = ap.getOrElse(i) { 0 }
            val bi = bp.getOrElse(i) { 0 }
            if (ai > bi) return 1
            if (ai < bi) return -1
        }
        return 0
    }

    /**
     * Example: local "installed" with cachedLocalVersion "135" gives "135"; with no cached version
     * the placeholder is returned.
     */
    private fun resolvedLocalVersion(local: String): String =
        local.takeIf { it.isNotEmpty() && it != "installed" }
            ?: if (cachedLocalVersion.isNotEmpty()) cachedLocalVersion else local

    /** true, если бинарника нет или локальная версия старше версии из release.json. */
    fun needsUpdate(local: String, remote: String): Boolean {
        if (remote.isEmpty()) return false
        if (!isBinaryInstalled()) return true
        val localVer = resolvedLocalVersion(local)
        // Without a real version there is nothing to compare, so an installed binary of unknown
        // version is not reinstalled.
        if (localVer.isEmpty() || localVer == "installed") return false
        return compareVersions(localVer, remote) < 0
    }

    /**
     * Delegates to installBinaryJob, then schedules resetInstallProgressDelayed.
     */
    suspend fun installBinary(force: Boolean = false): Result<String> =
        withContext(Dispatchers.IO) {
            // Повторный вызов во время установки ждёт её результат; прогресс сбрасывается через 1.5 с
            installBinaryJob(force).also { scope.launch { resetInstallProgressDelayed() } }
        }

    /**
     * Progress goes 0 (release.json), 5 (download start), 5 to 95 (streaming), 100 (ok); every
     * failure goes through failInstall and ends at -1.
     */
    internal suspend fun installBinaryLocked(force: Boolean): Result<String> {
        if (isBinaryInstalled()) {
            // Uses the cached remote version if present, else fetches it and caches the result.
            val remote = cachedRemoteVersion.ifEmpty { fetchRemoteVersionLabel() }
                .also { cachedRemoteVersion = it }
            val local = localVersionLabel()
            if (!needsUpdate(local, remote)) {
                installProgress = -1
                installMessage = ""
                debug("installBinary: up to date local=$local remote=$remote")
                return Result.success(local)
            }
            // force only changes logging; an outdated binary is reinstalled either way.
            if (!force) {
                debug("installBinary: update available local=$local remote=$remote")
            }
        }
        installProgress = 0
        installMessage = "release.json"
        lastInstallError = ""
        try {
            debug("installBinary: download start arch=${archKey()}")
            val jsonBody = http.newCall(Request.Builder().url(RELEASE_JSON).build()).execute()
                .body?.string() ?: return failInstall("empty release json")
            // A missing "links" object makes the next lines throw, which the catch turns into
            // failInstall with the exception message.
            val root = Gson().fromJson(jsonBody, JsonObject::class.java)
            val links = root.getAsJsonObject("links")
            val url = links.get(archKey())?.asString
                ?: return failInstall("no binary for ${archKey()}")
            val remoteVer = root.get("version")?.asString ?: "unknown"
            cachedRemoteVersion = remoteVer
            // Second check against the version from release.json itself, which can differ from the
            // cached one used above.
            if (isBinaryInstalled()) {
                val localAfter = localVersionLabel()
                if (!needsUpdate(localAfter, remoteVer)) {
                    installProgress = -1
                    installMessage = ""
                    debug("installBinary: already latest after release.json local=$localAfter remote=$remoteVer")
                    return Result.success(localAfter)
                }
            }

            installMessage = "download"
            installProgress = 5
            // The long-timeout client is used; its 15-minute call timeout bounds the whole
            // transfer.
            val resp = httpDownload.newCall(Request.Builder().url(url).build()).execute()
            if (!resp.isSuccessful) {
                resp.close()
                return failInstall("download HTTP ${resp.code}")
            }
            // Writing to a temp file first means a broken download never replaces the binary.
            val tmp = File(appCtx.filesDir, "torrserver_download")
            val body = resp.body ?: return failInstall("empty download")
            val total = body.contentLength()
            body.byteStream().use { ins ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(8192)
                    var read: Int
                    var sum = 0L
                    while (ins.read(buf).also { read = it } > 0) {
                        out.write(buf, 0, read)
                        sum += read
                        // Example: total 36 MiB and 18 MiB read gives 5 + 45 = 50; without
                        // Content-Length, 80 MiB read against the 72 MiB estimate gives 105,
                        // clamped to 95.
                        val denom = if (total > 0) total else ESTIMATED_BINARY_BYTES
                        if (denom > 0) {
                            installProgress = (5 + (sum * 90 / denom)).toInt().coerceIn(5, 95)
                        }
                    }
                }
            }
            if (binaryFile().exists()) binaryFile().delete()
            // renameTo can fail, for example if the target cannot be replaced, so the code falls
            // back to copying and deleting the temp file.
            if (!tmp.renameTo(binaryFile())) {
                tmp.copyTo(binaryFile(), overwrite = true)
                tmp.delete()
            }
            markBinaryExecutable(binaryFile())
            if (!binaryFile().canExecute()) return failInstall("chmod failed")
            // Old copies are removed so ensureBinaryMigrated cannot bring an older binary back if
            // the filesDir copy goes missing.
            legacyLibBinaryFile().let { if (it.exists()) it.delete() }
            legacyCodeCacheBinaryFile().let { if (it.exists()) it.delete() }
            cachedLocalVersion = remoteVer
            installProgress = 100
            installMessage = "ok"
            debug("installBinary: ok version=$remoteVer size=${binaryFile().length()}")
            // Refreshes the cached ping and running flag in the background; the result is returned
            // without waiting for it.
            scope.launch {
                val ping = pingInternal(8_000L)
                cachedPing = ping
                cachedRunning = ping.isNotEmpty()
            }
            return Result.success(remoteVer)
        } catch (e: Exception) {
            Log.e(TAG, "installBinary", e)
            return failInstall(e.message ?: "error")
        }
    }
 
    /**
     * Keeps the message in installMessage and in lastInstallError, which statusJsonFast reports as
     * installError.
     */
    private fun failInstall(msg: String): Result<String> {
        installProgress = -1
        installMessage = msg
        lastInstallError = msg
        return Result.failure(Exception(msg))
    }

    suspend fun ensureBinary(): Result<String> = installBinary(force = false)

    suspend fun deleteBinary(): Result<Unit> = withContext(Dispatchers.IO) { deleteBinaryJob() }

    /** Отключает отдачу и ограничивает её скорость, в том числе во вложенном BitTorr. */
    private fun applyUploadLimitFields(obj: JsonObject) {
        // Recurses into a nested BitTorr object, so a settings object and its embedded BitTorr
        // section both get the same two fields.
        obj.addProperty("DisableUpload", true)
        obj.addProperty("UploadRateLimit", TORR_UPLOAD_RATE_LIMIT_KB)
        if (obj.has("BitTorr") && obj.get("BitTorr").isJsonObject) {
            applyUploadLimitFields(obj.getAsJsonObject("BitTorr"))
        }
    }

    /** Читает настройки запущенного сервера через /settings и записывает их с лимитами отдачи. */
    internal fun applyUploadLimitsViaApi() {
        // Two POSTs to /settings: action "get" returns the current settings, and action "set"
        // sends them back with the limits applied; any error only reaches debug.
        try {
            val base = configuredUrl()
            val getReq = Request.Builder().url("$base/settings")
                .post("{\"action\":\"get\"}".toRequestBody(JSON_MEDIA))
                .build()
            http.newCall(getReq).execute().use { resp ->
                if (!resp.isSuccessful) {
                    debug("applyUploadLimitsViaApi: get HTTP ${resp.code}")
                    return
                }
                val text = resp.body?.string() ?: ""
                if (text.isBlank()) {
                    debug("applyUploadLimitsViaApi: empty get response")
                    return
                }
                // Fields other than the two upload limits are sent back as the server returned
                // them.
                val sets = Gson().fromJson(text, JsonObject::class.java) ?: JsonObject()
                applyUploadLimitFields(sets)
                val payload = JsonObject().apply {
                    addProperty("action", "set")
                    add("sets", sets)
                }
                val setReq = Request.Builder().url("$base/settings")
                    .post(payload.toString().toRequestBody(JSON_MEDIA))
                    .build()
                // Runs inside the first use block after that body is fully read; both responses
                // are closed by their use blocks.
                http.newCall(setReq).execute().use { setResp ->
                    if (!setResp.isSuccessful) {
                        debug("applyUploadLimitsViaApi: set HTTP ${setResp.code}")
                    } else {
                        debug("applyUploadLimitsViaApi: ok")
                    }
                }
            }
        } catch (e: Exception) {
            debug("applyUploadLimitsViaApi: ${e.message}")
        }
    }

    /** linker64 для 64-bit ABI, иначе linker. */
    private fun systemLinkerPath(): String {
        // Example: arm64-v8a or x86_64 selects linker64; an empty ABI list counts as 32-bit.
        val is64 = (Build.SUPPORTED_ABIS.firstOrNull() ?: "").contains("64")
        return if (is64) "/system/bin/linker64" else "/system/bin/linker"
    }

    /** Запускает бинарник через системный linker. */
    @Throws(IOException::class)
    internal fun startTorrProcess(execFile: File, port: Int, bindIp: String, logPath: String): Process {
        // The binary is passed as the linker's first argument, so the linker loads and runs it.
        val args = arrayOf(
            execFile.absolutePath, "-k", "-p", port.toString(), "-i", bindIp,
            "--path", dataDir().absolutePath, "--logpath", logPath
        )
        // GODEBUG is read by the Go runtime; madvdontneed=1 makes it return freed memory with
        // MADV_DONTNEED.
        val env = hashMapOf("GODEBUG" to "madvdontneed=1")
        val linker = systemLinkerPath()
        debug("startTorrProcess: linker=$linker args=${args.joinToString(" ")}")
        // On API 26+ stdout and stderr are merged and appended to torrserver.log.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ProcessBuilder(linker, *args).apply {
                directory(execFile.parentFile ?: appCtx.filesDir)
                environment().putAll(env)
                redirectErrorStream(true)
                redirectOutput(ProcessBuilder.Redirect.appendTo(logFile()))
            }.start()
        } else {
            // До API 26 нет Redirect.appendTo — вывод вычитывается вручную
            val envp = env.map { (k, v) -> "$k=$v" }.toTypedArray()
            // On older versions the output is read and discarded by drainProcessStreams, so
            // nothing reaches the log file.
            Runtime.getRuntime()
                .exec(arrayOf(linker, *args), envp, execFile.parentFile ?: appCtx.filesDir)
                .also { drainProcessStreams(it) }
        }
    }

    /**
     * Any failure, timeout or missing body gives "", which callers treat as not running.
     */
    internal fun pingInternal(timeoutMs: Long): String = try {
        val client = http.newBuilder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
        client.newCall(Request.Builder().url("${configuredUrl()}/echo").build()).execute()
            .body?.string()?.trim() ?: ""
    } catch (e: Exception) {
        debug("ping failed: ${e.message}")
        ""
    }

    suspend fun start(): Result<String> = startJob()

    suspend fun stop() = stopJob()

    internal fun stopProcessLocked() {
        torrProcess?.let { proc ->
            try {
                proc.destroy()
                // destroy() only sends the signal; the loop polls exitValue, which throws while
                // the process is alive, every 100 ms for up to 2 seconds.
                val deadline = System.currentTimeMillis() + 2000
                while (System.currentTimeMillis() < deadline) {
                    try {
                        proc.exitValue()
                        break
                    } catch (_: IllegalThreadStateException) {
                        Thread.sleep(100)
                    }
                }
            } catch (e: Exception) {
                debug("stopProcess: ${e.message}")
            }
        }
        // Cleared even if the process has not exited within the deadline.
        torrProcess = null
    }

    suspend fun restart(): Result<String> = withContext(Dispatchers.IO) {
        synchronized(lock) { stopProcessLocked() }
        // Blocks the IO thread for 400 ms after the stop before start is called.
        Thread.sleep(400)
        start()
    }

    private fun drainProcessStreams(proc: Process) {
        // One thread per stream reads until end of stream, so the child never blocks on a full
        // pipe.
        fun drain(stream: InputStream) {
            Thread {
                try {
                    val buf = ByteArray(4096)
                    while (stream.read(buf) != -1) { /* drain */ }
                } catch (_: Exception) {
                } finally {
                    try { stream.close() } catch (_: Exception) {}
                }
            }.start()
        }
        drain(proc.inputStream)
        drain(proc.errorStream)
    }

    /** Отладочный вывод отключён. */
    internal fun debug(msg: String) {}
}
