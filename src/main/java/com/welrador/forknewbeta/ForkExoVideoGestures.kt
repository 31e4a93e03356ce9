/*
 * Turns touches on a player view into taps, a one-shot pinch resize, and vertical side swipes that
 * set window brightness (left half) or system volume (right half), all shown in one shared hint
 * panel. onTouch first passes each event to a GestureDetector for taps and a ScaleGestureDetector
 * for pinch. It then runs the swipe logic only for single-pointer events when no scale is in
 * progress. The swipe keeps activeMode, the start point and startPercent from ACTION_DOWN until
 * ACTION_UP or ACTION_CANCEL, and a pinch clears that state. attach starts event delivery; release
 * stops it and drops a pending hide.
 */
package com.welrador.forknewbeta

import android.app.Activity
import android.provider.Settings
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import kotlin.math.abs

/**
 * Локальные жесты тапа, pinch (resize Fork) и боковой свайп (яркость / громкость).
 */
internal class ForkExoVideoGestures(
    private val activity: Activity,
    private val targetView: View,
    private val hintPanel: View,
    private val hintIcon: ImageView,
    private val hintValue: TextView,
    private val onSingleTap: () -> Unit,
    private val onDoubleTap: () -> Unit,
    private val onPinchResize: (grow: Boolean) -> String,
    private val isBlocked: () -> Boolean,
) : View.OnTouchListener {

    /**
     * Span ratios that trigger a pinch: with a starting span of 200 px, the grow callback fires
     * once the span reaches 224 px and the shrink callback once it falls to 176 px.
     */
    companion object {
        private const val PINCH_IN_THRESHOLD = 0.88f
        private const val PINCH_OUT_THRESHOLD = 1.12f
    }

    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
    private val hideDelayMs = 800L
    /**
     * Posted on hintPanel by scheduleHideHint; removing it keeps the hint on screen while a swipe
     * or pinch is still active.
     */
    private val hideRunnable = Runnable {
        hintPanel.isVisible = false
    }

    /**
     * Chosen at ACTION_DOWN; NONE makes ACTION_MOVE do nothing until the next ACTION_DOWN.
     */
    private var activeMode = Mode.NONE
    private var startX = 0f
    private var startY = 0f
    /**
     * Brightness or volume percent read at ACTION_DOWN; each move computes the new value from it
     * and the total distance, so sliding back returns to the start value.
     */
    private var startPercent = 0
    /**
     * Set once the finger has moved past touchSlop mostly vertically; until then moves change
     * nothing, so taps and horizontal drags leave brightness and volume alone.
     */
    private var gestureStarted = false
    /**
     * Limits each pinch to one resize call, however far the fingers keep moving.
     */
    private var pinchHandled = false
    private var pinchStartSpan = 0f

    private val gestureDetector = GestureDetector(
        activity,
        object : GestureDetector.SimpleOnGestureListener() {
        // Fires only after the double-tap timeout passes without a second tap, so a double tap
        // never also triggers onSingleTap.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (isBlocked()) return false
            onSingleTap()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (isBlocked()) return false
            // The qualifier selects the constructor callback rather than this listener's
            // onDoubleTap override.
            this@ForkExoVideoGestures.onDoubleTap()
            return true
        }
    },
    )

    private val scaleGestureDetector = ScaleGestureDetector(
        activity,
        object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Starting a pinch cancels any side swipe and lets a visible swipe hint fade, then records
        // the span that later ratios are measured against.
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            pinchHandled = false
            pinchStartSpan = detector.currentSpan
            activeMode = Mode.NONE
            gestureStarted = false
            if (hintPanel.isVisible) {
                scheduleHideHint()
            }
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // A zero start span would leave the ratio undefined, so such a pinch is ignored.
            if (pinchHandled || pinchStartSpan <= 0f) return true
            val span = detector.currentSpan
            val ratio = span / pinchStartSpan
            if (ratio >= PINCH_OUT_THRESHOLD) {
                pinchHandled = true
                // onPinchResize applies the resize and returns the label shown centered.
                showScaleHint(onPinchResize(true))
            } else if (ratio <= PINCH_IN_THRESHOLD) {
                pinchHandled = true
                showScaleHint(onPinchResize(false))
            }
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // Hide is scheduled only if this pinch showed a hint, since showScaleHint cancels the
            // pending hide.
            if (pinchHandled) {
                scheduleHideHint()
            }
        }
    },
    )

    fun attach() {
        targetView.setOnTouchListener(this)
        targetView.isClickable = true
    }

    fun release() {
        targetView.setOnTouchListener(null)
        hintPanel.removeCallbacks(hideRunnable)
    }

    /**
     * While blocked, returns false and neither detector sees the events.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (isBlocked()) return false

        gestureDetector.onTouchEvent(event)
        scaleGestureDetector.onTouchEvent(event)

        // Multi-finger events reach only the detectors, so a pinch never moves brightness or
        // volume.
        if (scaleGestureDetector.isInProgress || event.pointerCount > 1) {
            return true
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                gestureStarted = false
                // For a 1080 px wide view, a touch at x = 539 picks brightness and x = 540 picks
                // volume.
                activeMode = when {
                    event.x < v.width / 2f -> Mode.BRIGHTNESS
                    else -> Mode.VOLUME
                }
                startX = event.x
                startY = event.y
                startPercent = when (activeMode) {
                    Mode.BRIGHTNESS -> readBrightnessPercent()
                    Mode.VOLUME -> ForkExoSystemVolume.percent(activity)
                    Mode.NONE -> 0
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (activeMode == Mode.NONE) return true
                val dx = event.x - startX
                // Screen y grows downward, so dy is positive when the finger moves up.
                val dy = startY - event.y
                if (!gestureStarted) {
                    // Waits until vertical travel reaches touchSlop and exceeds horizontal travel;
                    // a drag 20 px down and 30 px across never starts.
                    if (abs(dy) < touchSlop || abs(dy) <= abs(dx)) {
                        return true
                    }
                    gestureStarted = true
                    // Stops a hide scheduled earlier from hiding the hint during this swipe.
                    hintPanel.removeCallbacks(hideRunnable)
                }
                // The change is proportional to view height: on a 1000 px tall view, a 250 px
                // upward drag adds 25, so a start of 80 becomes 100 after clamping; toInt
                // truncates toward zero.
                val deltaPercent = ((dy / v.height) * 100f).toInt()
                val nextTarget = (startPercent + deltaPercent).coerceIn(0, 100)
                when (activeMode) {
                    Mode.BRIGHTNESS -> applyBrightnessPercent(nextTarget)
                    Mode.VOLUME -> ForkExoSystemVolume.setPercent(activity, nextTarget)
                    Mode.NONE -> Unit
                }
                showSideHint(activeMode, nextTarget)
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                finishSideGesture()
            }

            else -> return false
        }
        return true
    }

    private fun finishSideGesture() {
        // The panel may still be visible from a pinch, so it is also hidden after the delay.
        if (gestureStarted || hintPanel.isVisible) {
            scheduleHideHint()
        }
        gestureStarted = false
        activeMode = Mode.NONE
    }

    private fun readBrightnessPercent(): Int {
        val attrs = activity.window.attributes
        val raw = attrs.screenBrightness
        // A negative window value means the window sets no brightness of its own, so the system
        // setting is read; a setting of 128 gives 128/255 ≈ 0.50, that is 50.
        val fraction = if (raw >= 0f) {
            raw
        } else {
            try {
                Settings.System.getInt(
                    activity.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS,
                ) / 255f
            } catch (_: Exception) {
                // Used when the system setting cannot be read.
                0.5f
            }
        }
        return (fraction.coerceIn(0f, 1f) * 100f).toInt()
    }

    private fun applyBrightnessPercent(percent: Int) {
        val attrs = activity.window.attributes
        // A 0% swipe sets 0.01, not 0.
        attrs.screenBrightness = (percent.coerceIn(0, 100) / 100f).coerceAtLeast(0.01f)
        // Reassigning the attributes applies the change to the window.
        activity.window.attributes = attrs
    }

    private fun showSideHint(mode: Mode, percent: Int) {
        // 48 dp inset from the side edge, converted to pixels.
        val edgePx = (48 * activity.resources.displayMetrics.density).toInt()
        // Reuses the panel's FrameLayout params when present, so their other fields stay as set.
        val params = (hintPanel.layoutParams as? FrameLayout.LayoutParams)
            ?: FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        hintIcon.isVisible = true
        when (mode) {
            Mode.BRIGHTNESS -> {
                hintIcon.setImageResource(R.drawable.ic_fork_exo_brightness)
                params.gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
                params.marginStart = edgePx
                params.marginEnd = 0
            }
            Mode.VOLUME -> {
                hintIcon.setImageResource(R.drawable.ic_fork_exo_volume)
                params.gravity = android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL
                params.marginEnd = edgePx
                params.marginStart = 0
            }
            // With NONE nothing is repositioned or shown.
            Mode.NONE -> return
        }
        hintPanel.layoutParams = params
        // Both modes use the same percent string resource.
        hintValue.text = activity.getString(R.string.fork_exo_volume_percent, percent)
        hintPanel.isVisible = true
    }

    private enum class Mode {
        NONE,
        BRIGHTNESS,
        VOLUME,
    }

    private fun showScaleHint(label: String) {
        val params = (hintPanel.layoutParams as? FrameLayout.LayoutParams)
            ?: FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        params.gravity = android.view.Gravity.CENTER
        params.marginStart = 0
        params.marginEnd = 0
        hintPanel.layoutParams = params
        hintIcon.isVisible = false
        hintValue.text = label
        hintPanel.isVisible = true
        // Cancels any pending hide; onScaleEnd reschedules it.
        hintPanel.removeCallbacks(hideRunnable)
    }

    private fun scheduleHideHint() {
        // Removing first keeps at most one pending hide and restarts the 800 ms delay.
        hintPanel.removeCallbacks(hideRunnable)
        hintPanel.postDelayed(hideRunnable, hideDelayMs)
    }
}
