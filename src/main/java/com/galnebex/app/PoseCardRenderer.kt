/*
 * Draws a placeholder card bitmap for a pose pack by one of two paths. PLANT, FOOD, LANDSCAPE,
 * ARCHITECTURE and ANIMAL go to renderComposition, which paints a gradient, a rule-of-thirds grid,
 * a small scene sketch and a cyan framing box. Every other scene, or null, gets a gradient, one of
 * three decorative patterns chosen from the pack id, a faint thirds grid and the skeleton
 * silhouette from drawSilInto. Colors come from a hue derived from packId.hashCode(), so the same
 * pack id gives the same palette on every call. One Paint is reused throughout, so shader, color,
 * alpha and style must be reset in the order shown.
 */
package com.galnebex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 程序绘制的占位卡：按「场景 + 组别」排最小示意构图，人物场景再叠上骨架剪影。
 */
object PoseCardRenderer {

    /**
     * hashCode can be negative and Kotlin's % keeps the sign, so adding 360 and taking % again
     * maps into 0..359; e.g. -725 % 360 = -5, then 355, giving about 0.986.
     */
    private fun hueOf(packId: String): Float =
        ((packId.hashCode() % 360 + 360) % 360) / 360f

    fun render(sil: Sil, packId: String, w: Int, h: Int, scene: Scene? = null): Bitmap {
        val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bm)
        val hue = hueOf(packId)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cyan = Color.parseColor("#3FD0C9")

        if (scene == Scene.PLANT || scene == Scene.FOOD || scene == Scene.LANDSCAPE ||
            scene == Scene.ARCHITECTURE || scene == Scene.ANIMAL) {
            renderComposition(c, scene, w, h, p, hue)
            return bm
        }

        // 其余场景：渐变底色 + 按组别 seed 区分的纹样
        val top = Color.HSVToColor(floatArrayOf(hue * 360, 0.42f, 0.26f))
        // The % 1f wraps the shifted hue, e.g. hue 0.95 becomes 0.05, which is 18 degrees.
        val bot = Color.HSVToColor(floatArrayOf(((hue + 0.10f) % 1f) * 360, 0.5f, 0.44f))
        p.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), top, bot, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        // Clearing the shader is required; otherwise every later shape would paint with the
        // gradient instead of p.color.
        p.shader = null

        val dec = Color.HSVToColor(floatArrayOf((((hue + 0.04f) % 1f) * 360), 0.58f, 0.7f))
        // The seed is a non-negative value in 0..96, and seed % 3 picks the pattern. For example,
        // hashCode -725 / 360 = -2 (truncated), -2 % 97 = -2, +97 = 95, and 95 % 3 = 2, which
        // selects diagonal stripes.
        val seed = (packId.hashCode() / 360).let { ((it % 97) + 97) % 97 }
        when (seed % 3) {
            0 -> { p.color = dec
                for (k in 0 until 18) {
                    // x wraps across the width with % w, and y stays within a band from 0.08h down
                    // to about 0.68h.
                    val x = ((k * 79 + seed * 13) % w).toFloat()
                    val y = h * 0.08f + (k * 53) % (h * 0.6f).toInt()
                    // Radii cycle through three sizes with k % 3: 0.012w, 0.019w and 0.026w.
                    c.drawCircle(x, y, w * (0.012f + (k % 3) * 0.007f), p)
                } }
            1 -> { p.color = dec; p.strokeWidth = w * 0.02f
                // Three horizontal lines at 0.44h, 0.58h and 0.72h.
                for (k in 1..3) { val y = h * (0.30f + k * 0.14f); c.drawLine(0f, y, w.toFloat(), y, p) } }
            else -> { p.color = dec; p.strokeWidth = w * 0.05f
                // The stripes start at x = -0.2w, 0.133w and 0.467w, and each slants 0.5w to the
                // right by the bottom edge.
                for (k in 0..2) { val x = (k * w / 3f) - w * 0.2f; c.drawLine(x, 0f, x + w * 0.5f, h.toFloat(), p) } }
        }
        // Alpha is set after color because setting a color also replaces the alpha; 26/255 is
        // roughly 10% opacity.
        p.color = Color.WHITE; p.alpha = 26; p.strokeWidth = 1.5f
        for (k in 1..2) {
            c.drawLine(w * k / 3f, 0f, w * k / 3f, h.toFloat(), p)
            c.drawLine(0f, h * k / 3f, w.toFloat(), h * k / 3f, p)
        }
        // Drawn last so the silhouette sits above the pattern and grid.
        drawSilInto(c, sil, cyan, w.toFloat(), h.toFloat())
        return bm
    }

    private fun renderComposition(c: Canvas, scene: Scene?, w: Int, h: Int, p: Paint, hue: Float) {
        val top = Color.HSVToColor(floatArrayOf(hue * 360, 0.35f, 0.30f))
        val bot = Color.HSVToColor(floatArrayOf((((hue + 0.08f) % 1f) * 360), 0.45f, 0.52f))
        p.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), top, bot, Shader.TileMode.CLAMP)
        // The shader is cleared at once so the grid and shapes use plain colors.
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p); p.shader = null
        val cyan = Color.parseColor("#3FD0C9")
        // This grid uses alpha 46 and width 2, stronger than the 26 / 1.5 grid in render.
        p.color = Color.WHITE; p.alpha = 46; p.strokeWidth = 2f
        for (k in 1..2) {
            c.drawLine(w * k / 3f, 0f, w * k / 3f, h.toFloat(), p)
            c.drawLine(0f, h * k / 3f, w.toFloat(), h * k / 3f, p)
        }
        // Restores full opacity left over from the grid before the solid shapes are drawn.
        p.alpha = 0xFF; p.style = Paint.Style.FILL
        // The anchor point left of center and above the middle is shared by the plant sketch and
        // the framing box.
        val cx = w * 0.38f; val cy = h * 0.42f
        when (scene) {
            Scene.PLANT -> {
                p.color = Color.parseColor("#4E8F6A")
                p.strokeWidth = w * 0.018f
                // The stem runs from 0.68h up to just below the flower center and uses the stroke
                // width set above.
                c.drawLine(cx, h * 0.68f, cx, cy + h * 0.04f, p)
                p.color = cyan
                for (k in 0 until 5) {
                    // Five petals at 72-degree steps, each centered 0.07w from (cx, cy).
                    val a = (k * 72 * PI / 180).toFloat()
                    c.drawCircle(cx + cos(a) * w * 0.07f, cy + sin(a) * w * 0.07f, w * 0.055f, p)
                }
                p.color = Color.parseColor("#F2C14E")
                // The center disc is drawn after the petals so it covers their overlap.
                c.drawCircle(cx, cy, w * 0.05f, p)
                // Alpha 120 makes this accent circle translucent.
                p.color = Color.argb(120, 63, 208, 201)
                c.drawCircle(w * 0.72f, h * 0.60f, w * 0.09f, p)
            }
            Scene.FOOD -> {
                p.color = cyan; c.drawCircle(w * 0.5f, h * 0.5f, w * 0.3f, p)
                p.color = Color.parseColor("#F2C14E"); c.drawCircle(w * 0.5f, h * 0.5f, w * 0.18f, p)
            }
            Scene.LANDSCAPE -> {
                p.color = cyan; c.drawRect(0f, h * 0.55f, w.toFloat(), h.toFloat(), p)
                p.color = Color.parseColor("#F2C14E"); c.drawCircle(w * 0.72f, h * 0.28f, w * 0.10f, p)
                p.color = Color.parseColor("#4E8F6A")
                // These two lines meet at a peak at (0.42w, 0.30h) and use the 2f stroke width
                // left over from the grid.
                c.drawLine(0f, h * 0.55f, w * 0.42f, h * 0.30f, p)
                c.drawLine(w * 0.42f, h * 0.30f, w * 0.80f, h * 0.55f, p)
            }
            Scene.ARCHITECTURE -> {
                p.color = cyan
                c.drawRect(w * 0.22f, h * 0.22f, w * 0.72f, h * 0.82f, p)
                p.color = Color.parseColor("#0E3F5C")
                // A 4-row by 3-column grid of windows. The last window ends at 0.66w and 0.74h, so
                // all of them stay inside the 0.22..0.72 by 0.22..0.82 block.
                for (r in 0 until 4) for (col in 0 until 3) {
                    val x = w * 0.27f + col * w * 0.15f; val y = h * 0.28f + r * h * 0.13f
                    c.drawRect(x, y, x + w * 0.09f, y + h * 0.07f, p)
                }
            }
            else -> { }
        }
        p.style = Paint.Style.STROKE; p.color = cyan; p.strokeWidth = 3f; p.alpha = 200
        // The framing box is 0.32w wide and 0.22h tall, centered on (cx, cy).
        c.drawRect(cx - w * 0.16f, cy - h * 0.11f, cx + w * 0.16f, cy + h * 0.11f, p)
        p.alpha = 0xFF; p.style = Paint.Style.FILL
    }
}
