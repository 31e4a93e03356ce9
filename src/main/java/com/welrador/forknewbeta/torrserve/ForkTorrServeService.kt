/*
 * Runs the server manager inside a foreground service that is driven by three intent actions. The
 * companion helpers send ACTION_START or ACTION_RESTART through startForegroundService on O and
 * later, or send ACTION_STOP through startService. onStartCommand posts the ongoing notification
 * at once, then hands the manager call to a coroutine on the IO pool. On success the notification
 * is posted again, and on failure it is removed and the service stops itself. The notification's
 * stop action sends ACTION_STOP back here, and onDestroy cancels any coroutine still running.
 */
package com.welrador.forknewbeta.torrserve

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.welrador.forknewbeta.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that runs [ForkTorrServeManager].
 */
class ForkTorrServeService : Service() {
    /**
     * SupervisorJob keeps one failed start, stop or restart coroutine from cancelling the scope
     * for later commands; launched work runs on Dispatchers.IO until onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each action launches its own coroutine and returns at once, so coroutines from quickly
     * repeated commands may overlap with no ordering between them; a null or unknown action leaves
     * the foreground state untouched.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // startForeground is called on the main thread before launching because a service
                // started with startForegroundService must promote itself promptly, not whenever
                // the IO coroutine gets to run.
                promoteForeground()
                scope.launch {
                    ForkTorrServeManager.start().onSuccess {
                        // Posts the notification again with the same id, so its text shows
                        // configuredHost as read after the server has started.
                        promoteForeground()
                    }.onFailure { e ->
                        Log.e(TAG, "start failed: ${e.message}")
                        // stopSelf(startId) stops the service only if no newer start command has
                        // arrived since this one.
                        stopAfterFailure(startId)
                    }
                }
                // With START_STICKY the system may recreate the service after a kill and pass a
                // null intent, which reaches the final START_NOT_STICKY return.
                return START_STICKY
            }
            ACTION_STOP -> {
                scope.launch {
                    ForkTorrServeManager.stop()
                    // The stop action never promotes the service, so this only removes a
                    // notification left by an earlier start; stopSelf without an id then ends the
                    // service even if other commands are pending.
                    ServiceCompat.stopForeground(this@ForkTorrServeService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
                return START_NOT_STICKY
            }
            ACTION_RESTART -> {
                promoteForeground()
                scope.launch {
                    ForkTorrServeManager.restart().onSuccess {
                        promoteForeground()
                    }.onFailure { stopAfterFailure(startId) }
                }
                return START_STICKY
            }
        }
        return START_NOT_STICKY
    }

    /** No server runs after a failed start, so its notification and the service go. */
    private fun stopAfterFailure(startId: Int) {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and
     * FLAG_UPDATE_CURRENT reuses the one existing PendingIntent for REQUEST_STOP.
     */
    private fun stopPendingIntent(): PendingIntent {
        val stopIntent = Intent(this, ForkTorrServeService::class.java).apply {
            action = ACTION_STOP
        }
        return PendingIntent.getService(
            this,
            REQUEST_STOP,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Repeated calls with the same NOTIFICATION_ID replace the existing notification instead of
     * adding another.
     */
    private fun promoteForeground() {
        val hostText = ForkTorrServeManager.configuredHost()
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(getString(R.string.fork_torrserve_notification_title))
            .setContentText(getString(R.string.fork_torrserve_notification_text, hostText))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .addAction(
                R.drawable.round_close_24,
                getString(R.string.fork_torrserve_notification_stop),
                stopPendingIntent(),
            )
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    companion object {
        const val ACTION_START = "com.welrador.forknewbeta.torrserve.START"
        const val ACTION_STOP = "com.welrador.forknewbeta.torrserve.STOP"
        const val ACTION_RESTART = "com.welrador.forknewbeta.torrserve.RESTART"

        private const val CHANNEL_ID = "fork_torrserve"
        private const val NOTIFICATION_ID = 8090
        private const val REQUEST_STOP = 8091
        private const val TAG = "ForkTorrServeSvc"

        /**
         * startForegroundService can throw, for example when a background app may not start a
         * foreground service; the exception is logged and the caller is not told.
         */
        fun start(context: Context) {
            val intent = Intent(context, ForkTorrServeService::class.java).apply {
                action = ACTION_START
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "start service", e)
            }
        }

        /**
         * Stopping never needs foreground promotion, so a plain startService is enough here.
         */
        fun stop(context: Context) {
            val intent = Intent(context, ForkTorrServeService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }

        /**
         * Same as start, except that the service handles ACTION_RESTART through the manager's
         * restart.
         */
        fun restart(context: Context) {
            val intent = Intent(context, ForkTorrServeService::class.java).apply {
                action = ACTION_RESTART
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "restart service", e)
            }
        }
    }
}
