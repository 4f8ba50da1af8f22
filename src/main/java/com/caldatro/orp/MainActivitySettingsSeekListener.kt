/*
 * Keeps a label in step with a seek bar and saves the matching bubble size to the activity's
 * preferences.
 */
package com.caldatro.orp

import android.widget.SeekBar
import android.widget.TextView

internal class MainActivitySettingsSeekListener(
    private val label: TextView,
    private val names: Array<String>,
    private val activity: MainActivity,
    private val sizes: IntArray
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar?, value: Int, fromUser: Boolean) {
        label.text = names[value]
        // Only user drags are saved; progress set in code just updates the label. The progress
        // value indexes both names and sizes, so both arrays must cover the bar's range.
        if (fromUser) activity.prefs.edit().putInt("bubble_size", sizes[value]).apply()
    }
    override fun onStartTrackingTouch(bar: SeekBar?) {}
    override fun onStopTrackingTouch(bar: SeekBar?) {}
}
