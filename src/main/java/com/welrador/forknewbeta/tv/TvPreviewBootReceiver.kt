/*
 * On boot completion, schedules the TV preview sync with the application context and ignores every
 * other broadcast action.
 */
package com.welrador.forknewbeta.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TvPreviewBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        TvPreviewBootstrap.scheduleSync(context.applicationContext)
    }
}
