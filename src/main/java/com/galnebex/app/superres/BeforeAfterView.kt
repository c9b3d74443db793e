/*
 * Draws two bitmaps split by a movable vertical divider, and handles touches either as dragging
 * the divider or as a tap on one side. onDraw and onTouchEvent both compute the same frame from
 * fit, so drawing and hit testing agree on where the divider sits. fit reuses the single dst
 * rectangle, so each result must be used before the next call: frame copies it out through union,
 * and onDraw draws each bitmap right after fitting it.
 */
package com.galnebex.app.superres

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.min

/**
 * Two pictures, each fitted into the view in its own shape: before on the left of a divider the
 * user drags, after on its right. A tap without a drag reports which side was touched. The bitmaps stay the
 * caller's: this view never recycles them.
 */
class BeforeAfterView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private var before: Bitmap? = null
    private var after: Bitmap? = null
    private var labelBefore = ""
    private var labelAfter = ""
    /** The divider's place, 0..1 of the picture's width. */
    private var split = 0.5f
    /**
     * downX and dragged belong to a single gesture: they are set on ACTION_DOWN and read on MOVE
     * and UP.
     */
    private var downX = 0f
    private var dragged = false
    private val dst = RectF()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val line = Paint().apply { color = Color.WHITE; strokeWidth = 3f * resources.displayMetrics.density }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 13f * resources.displayMetrics.density
        setShadowLayer(3f, 0f, 1f, Color.BLACK)
    }

    var onSideClick: ((isLeft: Boolean) -> Unit)? = null

    fun setImages(before: Bitmap, after: Bitmap) {
        this.before = before; this.after = after
        invalidate()
    }

    fun clear() { before = null; after = null; invalidate() }

    fun setLabels(before: String, after: String) {
        labelBefore = before; labelAfter = after
        invalidate()
    }

    /**
     * Uses one uniform scale that fits the whole bitmap, then centres it. For example, a 2000×1000
     * bitmap in a 1000×1000 view scales by 0.5 to 1000×500, with its top at 250.
     */
    private fun fit(b: Bitmap): RectF {
        val s = min(width.toFloat() / b.width, height.toFloat() / b.height)
        val w = b.width * s; val h = b.height * s
        dst.set((width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f)
        return dst
    }

    /** The rectangle both fitted pictures cover: the divider and the labels span it. */
    private fun frame(): RectF = RectF().apply { listOfNotNull(before, after).forEach { union(fit(it)) } }

    override fun onDraw(canvas: Canvas) {
        if (after == null && before == null) return
        val r = frame()
        val x = r.left + r.width() * split
        // Each side is clipped at the divider x and drawn within its own fitted rectangle; a
        // recycled bitmap is skipped instead of drawn.
        before?.takeUnless { it.isRecycled }?.let {
            canvas.save(); canvas.clipRect(r.left, r.top, x, r.bottom); canvas.drawBitmap(it, null, fit(it), paint); canvas.restore()
        }
        after?.takeUnless { it.isRecycled }?.let {
            canvas.save(); canvas.clipRect(x, r.top, r.right, r.bottom); canvas.drawBitmap(it, null, fit(it), paint); canvas.restore()
        }
        canvas.drawLine(x, r.top, x, r.bottom, line)
        val pad = 8f * resources.displayMetrics.density
        canvas.drawText(labelBefore, r.left + pad, r.top + pad + text.textSize, text)
        // The after label is right-aligned by measuring its width.
        canvas.drawText(labelAfter, r.right - pad - text.measureText(labelAfter), r.top + pad + text.textSize, text)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (after == null && before == null) return false
        val r = frame()
        when (e.actionMasked) {
            // Asks the parent not to intercept, so a scrolling container does not take over the
            // horizontal drag.
            MotionEvent.ACTION_DOWN -> { downX = e.x; dragged = false; parent?.requestDisallowInterceptTouchEvent(true) }
            MotionEvent.ACTION_MOVE -> {
                // Movement over 8 dp marks the gesture as a drag. From then on, split follows the
                // finger, clamped to 0..1, and the width check avoids dividing by zero.
                if (abs(e.x - downX) > 8f * resources.displayMetrics.density) dragged = true
                if (dragged && r.width() > 0f) { split = ((e.x - r.left) / r.width()).coerceIn(0f, 1f); invalidate() }
            }
            // A release without a drag counts as a click, and the side is judged against the
            // current divider, so left means the before picture.
            MotionEvent.ACTION_UP -> if (!dragged) {
                performClick()
                onSideClick?.invoke(e.x < r.left + r.width() * split)
            }
        }
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true
    }

    /**
     * Overridden so the click raised in onTouchEvent goes through View's own click handling.
     */
    override fun performClick(): Boolean = super.performClick()
}
