/*
 * Cleans scanned page bitmaps with two independent pixel passes. Each pass reads the whole image
 * into an int array and returns a new ARGB_8888 bitmap. If the image is too small, or the finger
 * mask is out of range, the source is returned instead. Bleed-through suppression estimates local
 * background brightness from a downsampled, box-blurred gray copy and lifts moderately darker
 * pixels towards it. Finger removal marks skin-coloured pixels and widens that mask. It then
 * refills each vertical masked run by blending the nearest unmasked pixels above and below.
 */
package com.galnebex.app.scan

import android.graphics.Bitmap
import android.graphics.Color

/** 视觉增强（纯 Kotlin 算法）：抑制透印、去手指。 */
object ScanRestore {

    /** 抑制透印：比局部背景略暗的像素 → 压向背景。 */
    fun suppressBleedThrough(src: Bitmap, strength: Float = 0.8f): Bitmap {
        val w = src.width; val h = src.height
        if (w < 8 || h < 8) return src
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        // 粗背景图（降采样模糊）
        val bw = maxOf(8, w / 16); val bh = maxOf(8, h / 16)
        val small = Bitmap.createScaledBitmap(src, bw, bh, true)
        val sp = IntArray(bw * bh)
        small.getPixels(sp, 0, bw, 0, 0, bw, bh); small.recycle()
        // Integer luma with weights summing to 256, close to Rec. 709. Pure white stays 255. The
        // blur averages these gray levels, not the packed colours.
        for (i in sp.indices) { val c = sp[i]; sp[i] = (Color.red(c) * 54 + Color.green(c) * 183 + Color.blue(c) * 19) / 256 }
        // Radius 3 averages 7 cells along each axis, smoothing thin text strokes out of the
        // background estimate.
        blurGray(sp, bw, bh, 3)
        val bgLum = IntArray(w * h)
        for (y in 0 until h) {
            // This is a nearest-cell lookup: y*bh/h maps rows 0..h-1 onto 0..bh-1, and minOf
            // guards the top index.
            val sy = minOf(bh - 1, y * bh / h)
            for (x in 0 until w) {
                val sx = minOf(bw - 1, x * bw / w)
                bgLum[y * w + x] = sp[sy * bw + sx]
            }
        }
        val out = IntArray(w * h)
        for (i in px.indices) {
            val c = px[i]
            val lum = (Color.red(c) * 54 + Color.green(c) * 183 + Color.blue(c) * 19) / 256
            val dark = (bgLum[i] - lum)
            // 仅对"比局部背景中等偏暗"且"背景本身较亮"的区域压回亮色（透印残影），不碰正文黑笔画
            if (dark in 8..45 && bgLum[i] > 150) {
                // Example: background 220, pixel 200, strength 0.8 gives 200 + 20×0.8 = 216; the
                // result is written as an opaque gray, so hue is lost only on pixels that pass the
                // test.
                val nl = lum + (bgLum[i] - lum) * strength
                out[i] = Color.rgb(nl.toInt().coerceIn(0, 255), nl.toInt().coerceIn(0, 255), nl.toInt().coerceIn(0, 255))
            } else out[i] = c
        }
        val res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        res.setPixels(out, 0, w, 0, 0, w, h)
        return res
    }

    /** 去手指：肤色检测 + 膨胀 + 逐列上下插值填补。返回修复图。 */
    fun removeFinger(src: Bitmap): Bitmap {
        val w = src.width; val h = src.height
        if (w < 16 || h < 16) return src
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        val mask = BooleanArray(w * h)
        var cnt = 0
        for (i in px.indices) {
            val r = Color.red(px[i]); val g = Color.green(px[i]); val b = Color.blue(px[i])
            // Example: (200,140,110) counts as skin, since 200 > 154, 200 > 137.5, r−g is 60 and
            // the channel spread is 90.
            if (r > 95 && g > 40 && b > 20 && r > g * 1.1f && r > b * 1.25f && (r - g) > 15 &&
                (maxOf(r, maxOf(g, b)) - minOf(r, minOf(g, b))) > 15
            ) {
                mask[i] = true; cnt++
            }
        }
        // A 1000×1000 image needs 20,000 to 300,000 skin pixels. Outside that range it is returned
        // unchanged.
        if (cnt < w * h * 0.02f || cnt > w * h * 0.30f) return src
        // 膨胀：上下左右各 2 像素
        val dil = BooleanArray(w * h)
        // The outer 2-pixel border is never marked, so skin there is left untouched.
        for (y in 2 until h - 2) for (x in 2 until w - 2) {
            val i = y * w + x
            // Only the four pixels at distance 2 are checked, not a full square neighbourhood.
            if (mask[i] || mask[i - 2] || mask[i + 2] || mask[i - w * 2] || mask[i + w * 2]) dil[i] = true
        }
        // 逐列扫描，膨胀区内的像素用上下最近的区外像素线性插值填补
        val out = px.clone()
        for (x in 0 until w) {
            var y = 0
            while (y < h) {
                if (!dil[y * w + x]) { y++; continue }
                val y0 = y
                while (y < h && dil[y * w + x]) y++
                val y1 = y - 1
                var up = y0 - 1
                while (up >= 0 && dil[up * w + x]) up--
                var dn = y1 + 1
                while (dn < h && dil[dn * w + x]) dn++
                val upC = if (up >= 0) px[up * w + x] else -1
                val dnC = if (dn < h) px[dn * w + x] else -1
                for (yy in y0..y1) {
                    // t=0 取下方颜色，t=1 取上方颜色
                    val t = when {
                        up < 0 -> if (dn >= h) 0.5f else 0f
                        dn >= h -> 1f
                        else -> (dn - yy).toFloat() / (dn - up)
                    }
                    out[yy * w + x] = lerpColor(dnC, upC, t)
                }
            }
        }
        val res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        res.setPixels(out, 0, w, 0, 0, w, h)
        return res
    }

    /**
     * This is a per-channel linear blend: t = 0 gives a and t = 1 gives b. Alpha is dropped, so
     * the result is opaque.
     */
    private fun lerpColor(a: Int, b: Int, t: Float): Int {
        val ar = Color.red(a); val ag = Color.green(a); val ab = Color.blue(a)
        val br = Color.red(b); val bg = Color.green(b); val bb = Color.blue(b)
        return Color.rgb(
            (ar + (br - ar) * t).toInt().coerceIn(0, 255),
            (ag + (bg - ag) * t).toInt().coerceIn(0, 255),
            (ab + (bb - ab) * t).toInt().coerceIn(0, 255)
        )
    }

    /**
     * This is a separable box blur with clamped edges. A horizontal pass writes to tmp, and a
     * vertical pass writes back into gray. Each average divides by 2r+1 and truncates.
     */
    private fun blurGray(gray: IntArray, w: Int, h: Int, r: Int) {
        val tmp = IntArray(gray.size)
        for (y in 0 until h) for (x in 0 until w) {
            var s = 0; var n = 0
            for (dx in -r..r) { val xx = (x + dx).coerceIn(0, w - 1); s += gray[y * w + xx]; n++ }
            tmp[y * w + x] = s / n
        }
        for (y in 0 until h) for (x in 0 until w) {
            var s = 0; var n = 0
            for (dy in -r..r) { val yy = (y + dy).coerceIn(0, h - 1); s += tmp[yy * w + x]; n++ }
            gray[y * w + x] = s / n
        }
    }
}
