package com.welrador.forknewbeta

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import androidx.activity.BackEventCompat
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

/**
 * Back handling that tells a short press of Back from a long hold, both for
 * Back key events and for the [OnBackPressedCallback] gesture path.
 *
 * Usage:
 * 1. Call [install] with the short and long press actions.
 * 2. Call [bringToFront] to re-register the callback on top of others.
 * 3. Call [dispatchKeyEvent] at the top of Activity.dispatchKeyEvent.
 */
class ForkBackExitHandler(
    private val longPressMs: Long = LONG_PRESS_MS,
) {

    private val handler = Handler(Looper.getMainLooper())
    private var onShortPress: (() -> Unit)? = null
    private var onLongPress: (() -> Unit)? = null
    private var longPressConsumed = false
    private var gestureActive = false
    private var installedCallback: OnBackPressedCallback? = null
    private var keyPathHandled = false

    /**
     * Marks the press as consumed, so the following release resets state instead of also running
     * the short action.
     */
    private val longPressRunnable = Runnable {
        Log.d(TAG, "long press fired")
        longPressConsumed = true
        gestureActive = false
        onLongPress?.invoke()
    }

    fun install(
        activity: ComponentActivity,
        onShortPress: () -> Unit,
        onLongPress: () -> Unit,
    ) {
        this.onShortPress = onShortPress
        this.onLongPress = onLongPress
        bringToFront(activity)
    }

    fun bringToFront(activity: ComponentActivity) {
        // Does nothing before install has supplied both actions.
        if (onShortPress == null || onLongPress == null) return
        // Only one callback stays registered; the dispatcher calls the most recently added one
        // first, which puts this one on top.
        installedCallback?.remove()
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackStarted(backEvent: BackEventCompat) {
                Log.d(TAG, "back started progress=${backEvent.progress}")
                beginBackGesture()
            }

            override fun handleOnBackProgressed(backEvent: BackEventCompat) {
                // Each progress event restarts the countdown, so the long action fires only after
                // longPressMs with no further progress.
                if (!longPressConsumed) {
                    beginBackGesture()
                }
            }

            override fun handleOnBackCancelled() {
                Log.d(TAG, "back cancelled")
                cancelBackGesture()
            }

            override fun handleOnBackPressed() {
                // The key path already handled this Back press.
                if (keyPathHandled) {
                    // Skips exactly one callback after a key release, so one physical press runs
                    // one action.
                    keyPathHandled = false
                    Log.d(TAG, "callback ignored (key path handled)")
                    return
                }
                finishBackGesture()
            }
        }
        activity.onBackPressedDispatcher.addCallback(activity, callback)
        installedCallback = callback
    }

    /** Returns true when the event was consumed by back handling. */
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Non-Back keys go on to normal dispatch.
        if (!isBackKey(event.keyCode)) return false
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Auto-repeat downs have repeatCount > 0 and must not restart the countdown.
                if (event.repeatCount == 0) {
                    Log.d(TAG, "back key down")
                    beginBackGesture()
                }
                // The system's own long-press flag can arrive before the timer; cancelling the
                // timer keeps the long action from running twice. After the timer it runs nothing.
                if (event.isLongPress && !longPressConsumed) {
                    handler.removeCallbacks(longPressRunnable)
                    longPressConsumed = true
                    gestureActive = false
                    onLongPress?.invoke()
                }
            }
            KeyEvent.ACTION_UP -> {
                Log.d(TAG, "back key up long=$longPressConsumed")
                keyPathHandled = true
                finishBackGesture()
            }
        }
        // Every Back key action is consumed, including ones not handled here.
        return true
    }

    private fun isBackKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_BACK

    private fun beginBackGesture() {
        // After a long press no new countdown starts until finishBackGesture clears the flag.
        if (longPressConsumed) return
        gestureActive = true
        handler.removeCallbacks(longPressRunnable)
        handler.postDelayed(longPressRunnable, longPressMs)
    }

    private fun cancelBackGesture() {
        gestureActive = false
        handler.removeCallbacks(longPressRunnable)
    }

    private fun finishBackGesture() {
        handler.removeCallbacks(longPressRunnable)
        when {
            longPressConsumed -> {
                // Long press already handled; just reset the state.
                longPressConsumed = false
                gestureActive = false
            }
            // A release with no started gesture, for example a callback without
            // handleOnBackStarted, still counts as a short press.
            !gestureActive -> {
                Log.d(TAG, "short press (no active gesture)")
                onShortPress?.invoke()
            }
            else -> {
                gestureActive = false
                Log.d(TAG, "short press")
                onShortPress?.invoke()
            }
        }
    }

    companion object {
        const val LONG_PRESS_MS = 500L
        private const val TAG = "ForkBack"
    }
}
