/*
 * On process start, stores the application context in a companion property, registers a
 * low-importance notification channel for TorrServe, and then initializes TV preview support. The
 * context property is lateinit, so reading it before onCreate has run throws.
 */
package com.welrador.forknewbeta

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.welrador.forknewbeta.torrserve.DEFAULT_FORK_TORRSERVE_HOST
import com.welrador.forknewbeta.tv.TvPreviewBootstrap

/**
 * Custom [Application].
 * Holds the application context reference for use across the module.
 */
class ForkApplication : Application() {

    companion object {
        /**
         * Returns the application context.
         */
        lateinit var context: Context
            private set
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        ensureTorrServeNotificationChannel()
        TvPreviewBootstrap.init(this)
    }

    private fun ensureTorrServeNotificationChannel() {
        // Notification channels exist only from API 26 (O), so on older devices nothing is
        // created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            "fork_torrserve",
            getString(R.string.fork_torrserve_notification_title),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.fork_torrserve_notification_text, DEFAULT_FORK_TORRSERVE_HOST)
            setShowBadge(false)
        }
        // Creating a channel whose ID already exists updates its name and description instead of
        // duplicating it, so this can run on every launch.
        manager.createNotificationChannel(channel)
    }
}
