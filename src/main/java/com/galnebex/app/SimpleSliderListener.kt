package com.galnebex.app

import android.widget.SeekBar

// Compact seekbar listener that calls onChange only on user drag.
class SimpleSliderListener(private val onChange: () -> Unit) : SeekBar.OnSeekBarChangeListener {
    /**
     * Only user drags trigger onChange; setProgress calls from code pass fromUser=false.
     */
    override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) { if (fromUser) onChange() }
    override fun onStartTrackingTouch(s: SeekBar) {}
    override fun onStopTrackingTouch(s: SeekBar) {}
}
