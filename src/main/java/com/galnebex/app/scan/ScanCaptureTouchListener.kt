/*
 * Adapts View.OnTouchListener to the companion function ScanCaptureActivity.handleTouch. The Ref
 * fields are mutable boxes, so the down position and flags that handleTouch writes persist between
 * events for this view.
 */
package com.galnebex.app.scan

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import kotlin.jvm.internal.Ref

// Forwards touch events on an image, with the shared touch state, to ScanCaptureActivity.handleTouch.
class ScanCaptureTouchListener(
    val downX: Ref.FloatRef,
    val downY: Ref.FloatRef,
    val moved: Ref.BooleanRef,
    val triggered: Ref.BooleanRef,
    val handler: Handler,
    val runnable: Runnable,
    val activity: ScanCaptureActivity,
    val index: Int,
    val imageView: ImageView
) : View.OnTouchListener {

    /**
     * The result of handleTouch decides whether the event is consumed.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return ScanCaptureActivity.handleTouch(downX, downY, moved, triggered, handler, runnable, activity, index, imageView, view, event)
    }
}
