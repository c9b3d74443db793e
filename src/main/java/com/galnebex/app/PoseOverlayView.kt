package com.galnebex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.widget.ImageView
import androidx.core.content.ContextCompat

/**
 * Draws over the camera picture: the user's skeleton (pose_user), the reference pose as a ghost
 * (pose_ghost), the bad bones in red, and the rule-of-thirds grid. Points are normalised to the
 * frame (0..1, missing < 0) and mapped the way the preview shows the frame (fill, centred).
 * An ImageView so that pinch zoom (ZoomScaleListener) can hold its matrix.
 */
class PoseOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ImageView(context, attrs, defStyle) {

    private var user: List<PointF> = emptyList()
    private var ghost: List<PointF> = emptyList()
    private var bones: List<Pair<String, String>> = emptyList()
    private var badBones: Set<Int> = emptySet()
    private var frameW = 0
    private var frameH = 0

    var showGrid = false
        set(value) { field = value; invalidate() }

    private val density = resources.displayMetrics.density
    private val userPaint = stroke(ContextCompat.getColor(context, R.color.pose_user), 4f)
    private val ghostPaint = stroke(ContextCompat.getColor(context, R.color.pose_ghost), 6f)
    private val badPaint = stroke(Color.parseColor("#FF5252"), 6f)
    private val gridPaint = stroke(Color.parseColor("#66FFFFFF"), 1f)

    private fun stroke(color: Int, w: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color; strokeWidth = w * density; strokeCap = Paint.Cap.ROUND
    }

    fun setPose(
        user: List<PointF>, ghost: List<PointF>, bones: List<Pair<String, String>>,
        badBones: Set<Int>, frameW: Int, frameH: Int,
    ) {
        this.user = user; this.ghost = ghost; this.bones = bones; this.badBones = badBones
        this.frameW = frameW; this.frameH = frameH
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        if (showGrid) for (k in 1..2) {
            canvas.drawLine(w * k / 3f, 0f, w * k / 3f, h, gridPaint)
            canvas.drawLine(0f, h * k / 3f, w, h * k / 3f, gridPaint)
        }
        // the frame as the preview shows it: scaled to fill, centred
        val fw = if (frameW > 0) frameW.toFloat() else w
        val fh = if (frameH > 0) frameH.toFloat() else h
        val s = maxOf(w / fw, h / fh)
        val dx = (w - fw * s) / 2f; val dy = (h - fh * s) / 2f
        fun at(p: PointF) = PointF(dx + p.x * fw * s, dy + p.y * fh * s)
        drawSkeleton(canvas, ghost, ghostPaint, ::at, emptySet())
        drawSkeleton(canvas, user, userPaint, ::at, badBones)
    }

    private fun drawSkeleton(canvas: Canvas, pts: List<PointF>, paint: Paint, at: (PointF) -> PointF, bad: Set<Int>) {
        fun point(name: String) = pts.getOrNull(JOINT_ORDER.indexOf(name))?.takeIf { it.x >= 0f && it.y >= 0f }
        bones.forEachIndexed { i, (a, b) ->
            val pa = point(a) ?: return@forEachIndexed
            val pb = point(b) ?: return@forEachIndexed
            val va = at(pa); val vb = at(pb)
            canvas.drawLine(va.x, va.y, vb.x, vb.y, if (i in bad) badPaint else paint)
        }
        for (p in pts) if (p.x >= 0f && p.y >= 0f) {
            val v = at(p)
            canvas.drawCircle(v.x, v.y, paint.strokeWidth, paint)
        }
    }
}
