/*
 * Starts the server process on the IO dispatcher and returns its ping echo as the success value.
 * It first prepares settings and the binary, and returns early if a server already answers.
 * Otherwise it installs or updates the binary, launches a new process under the lock and polls it.
 * Each failure path records a message in lastStartError.
 */
package com.welrador.forknewbeta.torrserve

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ForkTorrServeManager.startJob(): Result<String> = withContext(Dispatchers.IO) {
	debug("start: begin")
	lastStartError = ""
	ensureSettings()
	ensureBinaryMigrated()
	markBinaryExecutable(binaryFile())

	// An 800 ms ping that answers is accepted without checking torrProcess, so install and launch
	// are skipped entirely.
	val already = pingInternal(800)
	if (already.isNotEmpty()) {
		cachedPing = already
		cachedRunning = true
		applyUploadLimitsViaApi()
		debug("start: already running echo=$already")
		return@withContext Result.success(already)
	}

	// Fetch the remote version only when it is not cached yet; update the binary if it is outdated
	if (isBinaryInstalled()) {
		// The remote version is fetched once and then reused from cachedRemoteVersion on later
		// starts.
		val remote = if (cachedRemoteVersion.isEmpty()) fetchRemoteVersionLabel() else cachedRemoteVersion
		cachedRemoteVersion = remote
		if (needsUpdate(localVersionLabel(), remote)) {
			val update = ensureBinary()
			update.exceptionOrNull()?.let {
				lastStartError = it.message ?: "binary update failed"
				debug("start: binary error ${it.message}")
				return@withContext Result.failure(it)
			}
		}
	} else {
		val install = ensureBinary()
		if (install.isFailure) {
			val e = install.exceptionOrNull()!!
			val msg = e.message ?: "binary error"
			lastStartError = msg
			debug("start: binary error $msg")
			return@withContext Result.failure(e)
		}
		if (!isBinaryInstalled()) {
			lastStartError = "binary not installed"
			debug("start: binary missing after install")
			return@withContext Result.failure(Exception("binary not installed"))
		}
	}

	synchronized(lock) {
		// A ping is sent only when a process handle exists. If there is no answer within 800 ms,
		// that process is stopped before a fresh one is spawned.
		val runningEcho = if (torrProcess != null) pingInternal(800) else ""
		if (runningEcho.isNotEmpty()) {
			cachedPing = runningEcho
			cachedRunning = true
			applyUploadLimitsViaApi()
			return@withContext Result.success(runningEcho)
		}
		stopProcessLocked()

		val port = configuredPort()
		val bind = configuredBindIp()
		val log = logFile().absolutePath
		val bin = binaryFile()
		debug("start: ProcessBuilder file=${bin.absolutePath} port=$port bind=$bind")
		try {
			torrProcess = startTorrProcess(bin, port, bind, log)
		} catch (e: Exception) {
			lastStartError = e.message ?: "exec failed"
			Log.e("ForkTorrServe", "start: exec failed", e)
			return@withContext Result.failure(e)
		}
	}

	// Poll the freshly started server until it answers
	for (i in 0 until 15) {
		Thread.sleep(500)
		val echo = pingInternal(1500)
		if (echo.isNotEmpty()) {
			cachedPing = echo
			cachedRunning = true
			lastStartError = ""
			applyUploadLimitsViaApi()
			debug("start: ok echo=$echo")
			return@withContext Result.success(echo)
		}
	}
	cachedRunning = false
	cachedPing = ""
	lastStartError = "timeout waiting for ${configuredUrl()}"
	debug("start: timeout")
	Result.failure(Exception(lastStartError))
}
