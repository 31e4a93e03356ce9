/*
 * Context and Activity helpers for the player. They sort devices into TV boxes and touch devices,
 * and reach the "fork_storage" preferences. Others map the host's orientation to a sensor-based
 * player orientation and hide the system bars for full-screen playback. isDefiniteTouchDevice
 * calls isTvBox, so anything counted as a TV is never counted as touch.
 */
package com.welrador.forknewbeta.player

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.WindowManager

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Any one sign makes it a TV: television UI mode, the Fire TV feature, no touchscreen below API
 * 30, or HDMI-CEC support.
 */
fun Context.isTvBox(): Boolean {
    val pm = packageManager
    val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager
    if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
    if (pm.hasSystemFeature("amazon.hardware.fire_tv")) return true
    // The missing-touchscreen test applies only below API 30.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) return true
    if (pm.hasSystemFeature("android.hardware.hdmi.cec")) return true
    return false
}

/**
 * Явный признак конкретного тач-интерфейса.
 */
fun Context.isDefiniteTouchDevice(): Boolean {
    val pm = packageManager
    val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager
    // A touchscreen counts only after every TV sign is ruled out, leanback included, so a phone
    // that reports HDMI-CEC is not a touch device.
    if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return false
    if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return false
    if (pm.hasSystemFeature("amazon.hardware.fire_tv")) return false
    if (isTvBox()) return false
    return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
}

// Оба признака сводятся к наличию явного тач-интерфейса.
val Context.hasTouchInteraction: Boolean
    get() = isDefiniteTouchDevice()

/**
 * A definite touch device needs the WebView focused for the page's fields to raise the keyboard.
 */
val Context.needsWebViewImeFocus: Boolean
    get() = isDefiniteTouchDevice()

/**
 * Each access looks up the private "fork_storage" file again.
 */
val Context.storagePrefs: SharedPreferences get() = getSharedPreferences("fork_storage", Context.MODE_PRIVATE)

val Context.isPortraitConfiguration: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

/**
 * Ориентация плеера, следующая текущей ориентации хоста.
 */
fun Context.playerOrientationFromHost(): Int =
    if (isPortraitConfiguration) {
        // The sensor variants let the player turn 180 degrees while it keeps the host's portrait
        // or landscape orientation.
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    } else {
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

@Suppress("DEPRECATION")
fun Activity.hideSystemUI() {
    // Lets content draw under the system bars instead of being inset by them.
    WindowCompat.setDecorFitsSystemWindows(window, false)

    // На API 28+ разрешаем отрисовку в области выреза экрана.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window.attributes = window.attributes.apply {
            // From API 30 the content is drawn into cutouts on every edge; on API 28 and 29, only
            // on the short edges.
            layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // API 30 and later use the platform insets controller; older versions fall back to
        // visibility flags, where the sticky flag lets bars reappear on a swipe and hide again.
        window.insetsController?.let { controller ->
            controller.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
            controller.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    } else {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )
    }
    // The compat controller then hides the bars again on every version, with the same swipe
    // behavior.
    val insetsController = WindowInsetsControllerCompat(window, window.decorView)
    insetsController.hide(WindowInsetsCompat.Type.systemBars())
    insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
}
