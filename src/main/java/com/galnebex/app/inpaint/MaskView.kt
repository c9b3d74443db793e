/*
 * setBitmap gives the view a photo and an empty mask of the same size. Each touch is mapped from
 * the fitted on-screen rectangle back into photo pixels and drawn onto that mask as round strokes.
 * onDraw lays the mask over the photo, tinted through an SRC_IN filter. Reads and writes of photo,
 * mask and painted are synchronized on the view, so the copy that getMask makes never interleaves
 * with a stroke being drawn.
 */
package com.galnebex.app.inpaint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

/**
 * The photo fitted into the view, and a mask the finger paints over it (shown cyan). The mask
 * lives in the photo's pixel space: getMask() gives it black with the painted pixels white, as
 * InpaintEngine reads it.
 */
class MaskView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private var photo: Bitmap? = null
    /** Photo-sized; transparent, painted pixels opaque white. Guarded by this view. */
    private var mask: Bitmap? = null
    /**
     * Set by every stroke and reset by setBitmap and clearMask; hasMask reports it.
     */
    private var painted = false
    /** The brush's width in view pixels. */
    private var brush = 32f
    /**
     * The last touch point in photo pixels, where the next line segment starts.
     */
    private var lastX = 0f
    private var lastY = 0f
    private val dst = RectF()
    private val photoPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val overlay = Paint(Paint.FILTER_BITMAP_FLAG).apply {
        // SRC_IN keeps the mask's alpha but swaps in the filter colour, so painted pixels show
        // tinted and transparent ones stay invisible.
        colorFilter = PorterDuffColorFilter(0x9900E5FF.toInt(), PorterDuff.Mode.SRC_IN)
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    fun setBitmap(bmp: Bitmap) {
        synchronized(this) {
            photo = bmp
            // A new transparent ARGB_8888 bitmap, so strokes made on an earlier photo are dropped
            // with it.
            mask = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
            painted = false
        }
        invalidate()
    }

    fun setBrushSize(size: Float) { brush = size }

    fun clearMask() {
        synchronized(this) { mask?.eraseColor(Color.TRANSPARENT); painted = false }
        invalidate()
    }

    fun hasMask(): Boolean = painted

    /** A new bitmap the photo's size: black, painted pixels white; null before a photo is set. */
    @Synchronized
    fun getMask(): Bitmap? {
        val m = mask ?: return null
        val out = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        // Transparent mask pixels leave the black ground showing, and the opaque white strokes
        // draw over it, which gives the black-and-white result.
        Canvas(out).apply { drawColor(Color.BLACK); drawBitmap(m, 0f, 0f, null) }
        return out
    }

    /**
     * Finds the uniform scale that fits the bitmap inside the view and stores the centred target
     * rect in dst; for example, a 2000x1000 photo in a 1000x1000 view gives s 0.5 and dst from
     * 0,250 to 1000,750.
     */
    private fun fit(b: Bitmap): Float {
        val s = min(width.toFloat() / b.width, height.toFloat() / b.height)
        val w = b.width * s; val h = b.height * s
        dst.set((width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f)
        return s
    }

    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    override fun onDraw(canvas: Canvas) {
        val p = photo ?: return
        fit(p)
        canvas.drawBitmap(p, null, dst, photoPaint)
        synchronized(this) { mask?.let { canvas.drawBitmap(it, null, dst, overlay) } }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val p = photo ?: return false
        val s = fit(p)
        // Before layout the view has zero size, which gives a scale of 0, and the division below
        // would fail.
        if (s <= 0f) return false
        // Maps a view point to photo pixels; with dst at 0,250 and s 0.5, a touch at 100,300
        // becomes 200,100.
        val x = (e.x - dst.left) / s; val y = (e.y - dst.top) / s
        when (e.actionMasked) {
            // Keeps a scrolling parent from taking over the gesture, and resets lastX/lastY so the
            // first segment is a dot instead of a line from the previous stroke's end.
            MotionEvent.ACTION_DOWN -> { parent?.requestDisallowInterceptTouchEvent(true); lastX = x; lastY = y; paint(x, y, s) }
            MotionEvent.ACTION_MOVE -> paint(x, y, s)
            MotionEvent.ACTION_UP -> performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun paint(x: Float, y: Float, scale: Float) {
        synchronized(this) {
            val m = mask ?: return
            // The brush is set in view pixels, so dividing by the scale keeps its on-screen width
            // the same at any fit; at s 0.5, a 32 brush becomes 64 photo pixels.
            stroke.strokeWidth = brush / scale
            val c = Canvas(m)
            c.drawLine(lastX, lastY, x, y, stroke)
            c.drawCircle(x, y, brush / scale / 2f, dot)
            painted = true
        }
        lastX = x; lastY = y
        invalidate()
    }
}
