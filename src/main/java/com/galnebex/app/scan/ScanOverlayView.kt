package com.galnebex.app.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class ScanOverlayView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    // Draggable crop quad (x1,y1, x2,y2, x3,y3, x4,y4 in view px), ordered by angle around its center.
    private var quad: FloatArray? = null

    /**
     * The quad is reordered, or cleared if degenerate, only here; corner drags don't reorder it,
     * so a dragged corner can cross its neighbours.
     */
    fun setQuad(q: FloatArray?) { quad = q?.let { orderQuad(it) }; invalidate() }
    /**
     * A copy, so callers can't move corners without going through setQuad.
     */
    fun currentQuad(): FloatArray? = quad?.copyOf()

    // Highlighted rectangles drawn beneath the frame.
    private var highlights: List<RectFx> = emptyList()
    data class RectFx(val x1: Float, val y1: Float, val x2: Float, val y2: Float)
    fun setHighlights(list: List<RectFx>) { highlights = list; invalidate() }
    fun clearHighlights() { highlights = emptyList(); invalidate() }

    // Draws a center dot with a crosshair as an aim/center guide.
    var centerDotEnabled = true; set(value) { field = value; invalidate() }

    private val FRAME_GREEN = Color.parseColor("#00E676")
    private val frameShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(90, 0, 0, 0); style = Paint.Style.STROKE; strokeWidth = 7f }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = FRAME_GREEN; style = Paint.Style.STROKE; strokeWidth = 4f }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = FRAME_GREEN; style = Paint.Style.FILL }
    private val dotShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(90, 0, 0, 0); style = Paint.Style.FILL }
    private val hiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(56, 250, 200, 90); style = Paint.Style.FILL }
    private val hiStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#EF9F27"); style = Paint.Style.STROKE; strokeWidth = 4f }

    // Center-line accent (teal) used for the center dot and the magnifier ring.
    private val CENTER_ACCENT = Color.parseColor("#3FD0C9")
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CENTER_ACCENT; style = Paint.Style.STROKE; strokeWidth = 3f }
    private val centerFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CENTER_ACCENT; style = Paint.Style.FILL }

    // Magnifier loupe: a circular zoom of the frame drawn above the finger.
    private var magnifierFrame: Bitmap? = null
    private val magRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CENTER_ACCENT; style = Paint.Style.STROKE; strokeWidth = 4f }
    private val magBmpPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    private var magActive = false; private var magX = 0f; private var magY = 0f

    fun setMagnifierFrame(bmp: Bitmap?) { magnifierFrame = bmp; if (bmp == null) magActive = false; invalidate() }

    // Enables the loupe for touches that don't hit a corner; disabling it hides an active loupe.
    var magnifierEnabled = false; set(value) { field = value; if (!value) magActive = false; invalidate() }

    // Sort 4 corner points by angle around their centroid (TL, TR, BR, BL in screen coordinates).
    private fun orderQuad(src: FloatArray): FloatArray? {
        // Fewer than eight values yields no quad; values beyond the first eight are ignored.
        if (src.size < 8) return null
        val cx = (src[0] + src[2] + src[4] + src[6]) / 4f
        val cy = (src[1] + src[3] + src[5] + src[7]) / 4f
        // With y growing downward, atan2 runs from -π to π as TL, TR, BR, BL, so an ascending sort
        // gives that order.
        val order = (0..3).sortedBy { val dx = src[it * 2] - cx; val dy = src[it * 2 + 1] - cy; kotlin.math.atan2(dy, dx) }
        val out = FloatArray(8)
        for (i in 0..3) { out[i * 2] = src[order[i] * 2]; out[i * 2 + 1] = src[order[i] * 2 + 1] }
        // Reject near-degenerate quads whose area is too small.
        var cross = 0f
        // Shoelace sum: cross is twice the signed area, so the limit of 100 rejects quads of 50
        // px² or less, and setQuad then clears the frame.
        for (i in 0..3) {
            val j = (i + 1) % 4
            cross += out[i * 2] * out[j * 2 + 1] - out[j * 2] * out[i * 2 + 1]
        }
        if (kotlin.math.abs(cross) <= 100f) return null
        return out
    }

    private var dragIdx = -1

    // Drag callbacks: corner drag start/end and the moved quad.
    var onDragStateChanged: ((Boolean) -> Unit)? = null
    var onQuadMoved: ((FloatArray) -> Unit)? = null

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val q = quad ?: return false
        val d = resources.displayMetrics.density
        // Hit radius grows with density: at density 2 it is 24 + 72 = 96 px.
        val tol = 24f + (72f * d) / 2f // ~corner-handle radius used for dragging an existing frame corner
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                dragIdx = -1
                for (i in 0..3) {
                    val dx = e.x - q[i * 2]; val dy = e.y - q[i * 2 + 1]
                    if (dx * dx + dy * dy < tol * tol) { dragIdx = i; break }
                }
                if (dragIdx >= 0) { onDragStateChanged?.invoke(true); return true }
                // No corner was hit: show the loupe if enabled, otherwise leave the touch unconsumed.
                // Once the loupe is active it tracks further MOVEs below.
                if (magnifierEnabled && magnifierFrame != null) { magActive = true; magX = e.x; magY = e.y; invalidate(); return true }
                // Returning false on DOWN means this view gets no further events for the gesture.
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                // Edits the stored array in place; listeners get a copy so keeping it can't alias
                // the live corners.
                if (dragIdx >= 0) { q[dragIdx * 2] = e.x; q[dragIdx * 2 + 1] = e.y; invalidate(); onQuadMoved?.invoke(q.copyOf()); return true }
                if (magActive) { magX = e.x; magY = e.y; invalidate(); return true }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragIdx >= 0) { dragIdx = -1; onDragStateChanged?.invoke(false); return true }
                if (magActive) { magActive = false; invalidate(); return true }
            }
        }
        return false
    }

    override fun onDraw(c: Canvas) {
        // Highlights are drawn before the quad check, so they show even when no frame is set.
        for (h in highlights) { c.drawRect(h.x1, h.y1, h.x2, h.y2, hiPaint); c.drawRect(h.x1, h.y1, h.x2, h.y2, hiStroke) }
        val q = quad ?: return
        val path = Path().apply { moveTo(q[0], q[1]); lineTo(q[2], q[3]); lineTo(q[4], q[5]); lineTo(q[6], q[7]); close() }
        // Shadow first and wider (7 vs 4 px) so a dark edge shows on both sides of the green line.
        c.drawPath(path, frameShadowPaint)   // ink shadow behind so the frame reads on any background
        c.drawPath(path, framePaint)
        // Corner anchors: solid green dot + dark drop shadow.
        for (i in 0..3) { c.drawCircle(q[i * 2], q[i * 2 + 1], 12f, dotShadowPaint); c.drawCircle(q[i * 2], q[i * 2 + 1], 9f, dotPaint) }
        // Center dot (aim/center guide): filled teal point + crosshair lines, drawn at the frame center.
        if (centerDotEnabled) {
            val cx = (q[0] + q[2] + q[4] + q[6]) / 4f
            val cy = (q[1] + q[3] + q[5] + q[7]) / 4f
            val d = resources.displayMetrics.density
            c.drawCircle(cx, cy, 5f * d, centerFillPaint)
            val arm = 13f * d
            c.drawLine(cx - arm, cy, cx + arm, cy, centerPaint)
            c.drawLine(cx, cy - arm, cx, cy + arm, centerPaint)
        }
        // Magnifier loupe above the finger while it is active.
        if (magActive && magnifierEnabled) drawMagnifier(c)
    }

    private fun drawMagnifier(c: Canvas) {
        val bmp = magnifierFrame ?: return
        if (bmp.width <= 0 || bmp.height <= 0 || width <= 0 || height <= 0) return
        val d = resources.displayMetrics.density
        val radius = 86f * d          // loupe radius
        val lift = 26f * d            // gap between finger and loupe
        val cx = magX
        // Clamps the loupe just inside the top edge: with radius 172 px it never centres above y =
        // 176.
        val cy = (magY - radius - lift).coerceAtLeast(radius + 4f)

        // Map the loupe center (view px) into source-bitmap px, assuming the bitmap is scaled to cover
        // the view and centered (centerCrop).
        val s = maxOf(width.toFloat() / bmp.width, height.toFloat() / bmp.height)
        val offX = (width - bmp.width * s) / 2f
        val offY = (height - bmp.height * s) / 2f
        val fx = (magX - offX) / s
        val fy = (magY - offY) / s
        val srcHalf = radius / 2.5f / s           // magnification ~2.5x of the view within the loupe
        // The bounds keep the source rect inside the bitmap and at least 1 px wide and tall, even
        // when the finger is over the letterboxed margin.
        val sl = (fx - srcHalf).toInt().coerceIn(0, bmp.width - 1)
        val st = (fy - srcHalf).toInt().coerceIn(0, bmp.height - 1)
        val sr = (fx + srcHalf).toInt().coerceIn(sl + 1, bmp.width)
        val sb = (fy + srcHalf).toInt().coerceIn(st + 1, bmp.height)

        val dst = Rect((cx - radius).toInt(), (cy - radius).toInt(), (cx + radius).toInt(), (cy + radius).toInt())
        // Clip is restored before the ring is drawn so the ring stroke isn't cut in half.
        c.save()
        val clip = Path().apply { addCircle(cx, cy, radius, Path.Direction.CW) }
        c.clipPath(clip)
        c.drawBitmap(bmp, Rect(sl, st, sr, sb), dst, magBmpPaint)
        c.restore()
        c.drawCircle(cx, cy, radius, magRingPaint)
        // crosshair
        val arm = 9f * d
        c.drawLine(cx - arm, cy, cx + arm, cy, magRingPaint)
        c.drawLine(cx, cy - arm, cx, cy + arm, magRingPaint)
    }
}
