/*
 * Clamps pinch-zoom on an ImageView between fitScale and six times fitScale, scaling the shared
 * matrix around the gesture focus and keeping the running scale in curScale.
 */
package com.galnebex.app

import android.graphics.Matrix
import android.view.ScaleGestureDetector
import android.widget.ImageView

import kotlin.jvm.internal.Ref

class ZoomScaleListener(
    private val curScale: Ref.FloatRef,
    private val fitScale: Ref.FloatRef,
    private val matrix: Matrix,
    private val imageView: ImageView
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(d: ScaleGestureDetector): Boolean {
        var f = d.scaleFactor
        val target = curScale.element * f
        // For example, with fit 1, current 5 and factor 1.5, the target 7.5 exceeds 6, so f
        // becomes 1.2 and the scale lands exactly at 6.
        if (target > fitScale.element * 6f) f = fitScale.element * 6f / curScale.element
        if (target < fitScale.element) f = fitScale.element / curScale.element
        matrix.postScale(f, f, d.focusX, d.focusY)
        imageView.imageMatrix = matrix
        // Multiplies by the clamped f, not the raw factor, so curScale keeps matching the matrix.
        curScale.element *= f
        return true
    }
}
