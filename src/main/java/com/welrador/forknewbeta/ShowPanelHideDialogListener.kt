/*
 * Sends every progress change, from the user or from code, to
 * ForkNativePlayerActivity.applyPanelHideProgress with the value view and activity; touch start
 * and stop do nothing.
 */
package com.welrador.forknewbeta

import android.widget.SeekBar
import android.widget.TextView

class ShowPanelHideDialogListener(
    private val valueView: TextView,
    private val activity: ForkNativePlayerActivity,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        ForkNativePlayerActivity.applyPanelHideProgress(valueView, activity, progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
