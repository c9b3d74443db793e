/*
 * Records finger strokes as smoothed paths and draws them in black on white, both on screen and
 * into an exported bitmap. Each gesture builds the working path cur, which is copied into paths
 * when the finger lifts. exportBitmap redraws all strokes into a bitmap the size of the view and
 * crops it to the box around the non-white pixels.
 */
package com.galnebex.app.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

// Finger drawing surface for signature capture. Exports a trimmed bitmap on
// request via exportBitmap().
class SignatureDrawView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {
    /**
     * The previous touch point, used as the control point for the next curve segment.
     */
    private var lastX = 0f; private var lastY = 0f
    private val paths = ArrayList<Path>()
    private val cur = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK; style = Paint.Style.STROKE
        strokeWidth = 9f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    /**
     * Returning true keeps the view receiving the remaining events of the gesture.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> { lastX = e.x; lastY = e.y; cur.reset(); cur.moveTo(lastX, lastY) }
            // Curving to the midpoint, with the previous point as control, gives smooth strokes
            // instead of polyline corners.
            MotionEvent.ACTION_MOVE -> { val mX = (lastX + e.x)/2; val mY = (lastY + e.y)/2; cur.quadTo(lastX, lastY, mX, mY); lastX = e.x; lastY = e.y }
            // A copy is stored because cur is reset and reused for the next stroke.
            MotionEvent.ACTION_UP -> { cur.lineTo(lastX, lastY); paths.add(Path(cur)); cur.reset() }
        }
        invalidate(); return true
    }
    override fun onDraw(c: Canvas) {
        c.drawColor(Color.WHITE)
        paths.forEach { c.drawPath(it, paint) }
        if (!cur.isEmpty) c.drawPath(cur, paint)
    }
    fun isEmpty() = paths.isEmpty() && cur.isEmpty
    fun exportBitmap(): Bitmap {
        // Sizes are forced to at least 1 because createBitmap rejects zero sizes, as before
        // layout.
        val bmp = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp); c.drawColor(Color.WHITE)
        paths.forEach { c.drawPath(it, paint) }
        if (!cur.isEmpty) c.drawPath(cur, paint)
        // Trim to non-white bounds.
        var minX = width; var minY = height; var maxX = 0; var maxY = 0
        for (y in 0 until bmp.height) for (x in 0 until bmp.width) {
            if (bmp.getPixel(x, y) != Color.WHITE) {
                if (x < minX) minX = x; if (x > maxX) maxX = x
                if (y < minY) minY = y; if (y > maxY) maxY = y
            }
        }
        // The bitmap is cropped only when the ink spans more than one pixel in both directions; a
        // blank pad returns the full white bitmap. Example: ink across x 10..50 and y 5..20 gives
        // a 41×16 crop.
        if (maxX > minX && maxY > minY) {
            return Bitmap.createBitmap(bmp,
                minX.coerceAtLeast(0), minY.coerceAtLeast(0),
                (maxX-minX+1).coerceAtMost(bmp.width), (maxY-minY+1).coerceAtMost(bmp.height))
        }
        return bmp
    }
    fun clearAll() { paths.clear(); cur.reset(); invalidate() }
}
