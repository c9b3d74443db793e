package com.galnebex.app

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.min

// ============================================================================
// Silhouette path parser — converts SVG path "d" strings to
// android.graphics.Path. Supports the commands M, H, V, L, Q, q, Z, z
// (absolute + relative). Numbers may be negative; no arcs/cubics.
// ============================================================================
fun parseSilPath(d: String, out: Path) {
    val tokens = Regex("[MHLVQZmhlvqz]|-?\\d+\\.?\\d*").findAll(d).map { it.value }.toList()
    // cx and cy track the pen so that H and V keep the other axis, and q moves it by its relative
    // end point.
    var i = 0; var cx = 0f; var cy = 0f
    // A command without enough numbers after it throws IndexOutOfBoundsException here.
    fun n(): Float = tokens[i++].toFloat()
    while (i < tokens.size) {
        // Tokens that match no branch are consumed with no effect.
        when (tokens[i++]) {
            "M" -> { cx = n(); cy = n(); out.moveTo(cx, cy) }
            "H" -> { cx = n(); out.lineTo(cx, cy) }
            "V" -> { cy = n(); out.lineTo(cx, cy) }
            "L" -> { cx = n(); cy = n(); out.lineTo(cx, cy) }
            "Q" -> { val x1 = n(); val y1 = n(); val x = n(); val y = n(); out.quadTo(x1, y1, x, y); cx = x; cy = y }
            "q" -> { val dx1 = n(); val dy1 = n(); val dx = n(); val dy = n(); out.rQuadTo(dx1, dy1, dx, dy); cx += dx; cy += dy }
            "Z", "z" -> out.close()
        }
    }
}

// ============================================================================
// SILHOUETTE DRAWER — draws the parsed fill/stroke paths plus the
// vector primitives into any Canvas the caller sets up (page or thumbnail).
// Coordinates are normalised to a 200×340 viewBox and fitted to [w,h].
// ============================================================================
fun drawSilInto(canvas: Canvas, kind: Sil, color: Int, w: Float, h: Float) {
    // Before layout the size is zero, which would give a zero scale.
    if (w <= 0 || h <= 0) return
    val VB_W = 200f; val VB_H = 340f
    // The scale is uniform. For example, w=400 and h=340 give s=1, dx=100 and dy=0.
    val s = min(w / VB_W, h / VB_H)
    val dx = (w - VB_W * s) / 2f; val dy = (h - VB_H * s) / 2f
    // From here on everything is in viewBox units, including stroke widths, and restore undoes
    // this.
    canvas.save(); canvas.translate(dx, dy); canvas.scale(s, s)

    val fillP = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true; this.color = color }
    val strokeP = Paint().apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; isAntiAlias = true; this.color = color
    }
    for (p in SilPaths.fills(kind))   canvas.drawPath(p, fillP)
    // One Paint is shared, so the width is set again for each path.
    for ((p, wd) in SilPaths.strokes(kind)) { strokeP.strokeWidth = wd; canvas.drawPath(p, strokeP) }
    for (c in SilShapes.prims(kind).filterIsInstance<SilPrim.Circle>()) {
        if (c.stroke) {
            // pathEffect is cleared after each ring so that later strokes are not dashed.
            strokeP.strokeWidth = 4f; strokeP.pathEffect = if (c.dash) DashPathEffect(floatArrayOf(8f, 6f), 0f) else null
            canvas.drawCircle(c.cx, c.cy, c.r, strokeP); strokeP.pathEffect = null
        } else canvas.drawCircle(c.cx, c.cy, c.r, fillP)
    }
    for (l in SilShapes.prims(kind).filterIsInstance<SilPrim.Line>()) {
        // Every Line is drawn dashed, whatever the kind.
        strokeP.strokeWidth = l.width; strokeP.pathEffect = DashPathEffect(floatArrayOf(10f, 8f), 0f)
        canvas.drawLine(l.x1, l.y1, l.x2, l.y2, strokeP); strokeP.pathEffect = null
    }
    canvas.restore()
}
