/*
 * Shows toasts. toast shows each message on its own, while toastReplace cancels the previous toast
 * it showed before showing the new one, so at most one of those stays on screen. That toast is
 * built on the application context, so the stored reference holds no activity.
 */
package com.welrador.forknewbeta.player

import android.content.Context
import android.widget.Toast

object ForkApp {

    private var replaceableToast: Toast? = null

    fun toast(context: Context, message: String, isLong: Boolean = false) {
        Toast.makeText(context, message, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun toastReplace(context: Context, message: String, isLong: Boolean = false) {
        replaceableToast?.cancel()
        val t = Toast.makeText(context.applicationContext, message, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
        t.show()
        replaceableToast = t
    }
}
