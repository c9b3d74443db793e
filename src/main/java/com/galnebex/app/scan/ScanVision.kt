/*
 * Holds stateless bitmap routines for document scans; most of them read ARGB pixel arrays with
 * pixels and write results back with fromPixels. detectQuad supplies corners for warpPerspective,
 * and the corrected page can then be cleaned by purifyWhite, removePenInk, trimDarkBorders and
 * sharpen and marked with applyStamps or makeSealStamp. combineIdCard lays two pictures on one
 * sheet, and tableCellRects turns ruled lines into cell rectangles. Brightness tests throughout
 * use lum. Most routines return a new bitmap, but trimDarkBorders and applyStamps can return the
 * input object itself, so a caller must not recycle the input assuming the result is separate.
 */
package com.galnebex.app.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import java.io.File
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * 扫描的传统图像处理：找文档四角、透视校正、去底色、去笔迹、裁黑边、锐化、贴章、
 * 公章、证件拼页、表格格线。四角均为 FloatArray(8)：TL, TR, BR, BL（像素）。
 */
object ScanVision {

    /**
     * Plain float rectangle used for table cells, holding left, top, right and bottom in pixels.
     */
    data class RectF(val x1: Float, val y1: Float, val x2: Float, val y2: Float)

    /**
     * Weighted brightness from 0 to 255: the weights sum to 1000, so pure white gives 255 and
     * black gives 0.
     */
    private fun lum(c: Int): Int = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000

    private fun pixels(b: Bitmap): IntArray = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    private fun fromPixels(px: IntArray, w: Int, h: Int): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(px, 0, w, 0, 0, w, h) }

    /**
     * Scans every cut t, with wB and mB as the count and mean of pixels at or below t and wF and
     * mF as those above it, and keeps the t that maximises wB·wF·(mB−mF)². If every pixel has the
     * same value, the loop breaks when wF reaches zero and the default 128 is returned.
     */
    private fun otsu(hist: IntArray, total: Int): Int {
        var sum = 0.0; for (i in 0..255) sum += i.toDouble() * hist[i]
        var sumB = 0.0; var wB = 0; var best = 0.0; var th = 128
        for (t in 0..255) {
            wB += hist[t]; if (wB == 0) continue
            val wF = total - wB; if (wF == 0) break
            sumB += t.toDouble() * hist[t]
            val mB = sumB / wB; val mF = (sum - sumB) / wF
            val v = wB.toDouble() * wF * (mB - mF) * (mB - mF)
            if (v > best) { best = v; th = t }
        }
        return th
    }

    /**
     * 文档四角：缩小后按 Otsu 分出亮的纸面，取最大连通亮区，四角为 x+y、x−y 的极值。
     * 纸面占画面不到 15% 或几乎铺满（无边可找）时返回 null。
     */
    fun detectQuad(bmp: Bitmap): FloatArray? {
        // Scales so the longer side is at most 320 px and never upscales; for example, 4000×3000
        // gives s = 0.08 and a 320×240 working copy.
        val s = min(1f, 320f / max(bmp.width, bmp.height))
        val w = max(1, (bmp.width * s).toInt()); val h = max(1, (bmp.height * s).toInt())
        val small = Bitmap.createScaledBitmap(bmp, w, h, true)
        // The identity check matters because scaling to the same size can return the source
        // itself, and that object must not be recycled here.
        val px = pixels(small); if (small !== bmp) small.recycle()
        val g = IntArray(px.size) { lum(px[it]) }
        val hist = IntArray(256); for (v in g) hist[v]++
        val th = otsu(hist, g.size)
        // label holds a component id per pixel, where 0 means unvisited or dark; ids start at 1.
        val label = IntArray(g.size)
        var bestId = 0; var bestSize = 0; var id = 0
        // Each pixel is labelled when it is pushed, so it enters the stack at most once and a
        // stack of g.size entries cannot overflow.
        val stack = IntArray(g.size)
        // Iterative flood fill over the 4-neighbours of pixels brighter than th, keeping the
        // largest component in bestId and bestSize.
        for (i in g.indices) {
            if (g[i] <= th || label[i] != 0) continue
            id++; var sp = 0; var size = 0
            stack[sp++] = i; label[i] = id
            while (sp > 0) {
                val p = stack[--sp]; size++
                val x = p % w; val y = p / w
                if (x > 0 && label[p - 1] == 0 && g[p - 1] > th) { label[p - 1] = id; stack[sp++] = p - 1 }
                if (x < w - 1 && label[p + 1] == 0 && g[p + 1] > th) { label[p + 1] = id; stack[sp++] = p + 1 }
                if (y > 0 && label[p - w] == 0 && g[p - w] > th) { label[p - w] = id; stack[sp++] = p - w }
                if (y < h - 1 && label[p + w] == 0 && g[p + w] > th) { label[p + w] = id; stack[sp++] = p + w }
            }
            if (size > bestSize) { bestSize = size; bestId = id }
        }
        // For a 320×240 image, the largest bright area must cover between 11,520 and 74,496
        // pixels; an image with no bright pixel at all also gives null.
        if (bestSize < g.size * 0.15f || bestSize > g.size * 0.97f) return null
        val pts = ArrayList<FloatArray>()
        for (i in g.indices) if (label[i] == bestId) pts.add(floatArrayOf((i % w).toFloat(), (i / w).toFloat()))
        // pts is non-empty here because bestSize is at least 15% of the image; after sorting with
        // CornerSumComparator, the first and last points are taken as top-left and bottom-right.
        val bySum = pts.sortedWith(CornerSumComparator())
        val tl = bySum.first(); val br = bySum.last()
        // Top-right is the point with the largest x − y, and bottom-left the one with the
        // smallest.
        val tr = pts.maxByOrNull { it[0] - it[1] }!!; val bl = pts.minByOrNull { it[0] - it[1] }!!
        // Adding 1 to right and bottom coordinates moves from a pixel's index to its outer edge,
        // so a region spanning columns 0..99 yields a width of 100.
        val q = floatArrayOf(tl[0], tl[1], tr[0] + 1, tr[1], br[0] + 1, br[1] + 1, bl[0], bl[1] + 1)
        // Dividing by s maps the corners back to pixels of the full-size bitmap.
        for (k in q.indices) q[k] = q[k] / s
        return q
    }

    /** 透视校正：四角拉成矩形（宽高取对边的较长者），总是新图。 */
    fun warpPerspective(bmp: Bitmap, quad: FloatArray): Bitmap {
        // Output size takes the longer of each pair of opposite edges, so a skewed page is not
        // shrunk; each side is at least 8 px.
        val wTop = hypot(quad[2] - quad[0], quad[3] - quad[1]); val wBot = hypot(quad[4] - quad[6], quad[5] - quad[7])
        val hL = hypot(quad[6] - quad[0], quad[7] - quad[1]); val hR = hypot(quad[4] - quad[2], quad[5] - quad[3])
        val ow = max(8, max(wTop, wBot).toInt()); val oh = max(8, max(hL, hR).toInt())
        val dst = floatArrayOf(0f, 0f, ow.toFloat(), 0f, ow.toFloat(), oh.toFloat(), 0f, oh.toFloat())
        val m = Matrix()
        val out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(Color.WHITE)
        // setPolyToPoly maps the four source corners onto the output rectangle; if it cannot build
        // that mapping, the result stays plain white.
        if (m.setPolyToPoly(quad, 0, dst, 0, 4)) c.drawBitmap(bmp, m, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
        return out
    }

    /**
     * 去底色：每点除以局部背景亮度（缩小后取块最大值再放大），纸面变白、字保留。
     * [strong] 时再转灰并拉对比（文档）；否则保留颜色（彩色/证件/签名）。
     */
    fun purifyWhite(bmp: Bitmap, strong: Boolean): Bitmap {
        val w = bmp.width; val h = bmp.height
        // The background grid has one sample per block of about 24×24 px, and is at least 1×1.
        val bw = max(1, w / 24); val bh = max(1, h / 24)
        val small = Bitmap.createScaledBitmap(bmp, bw, bh, true)
        val sp = pixels(small); if (small !== bmp) small.recycle()
        // 块最大值（3×3）去掉字迹，留下纸面
        val bg = IntArray(sp.size)
        // Takes the maximum over each 3×3 neighbourhood, clamped at the grid edges, so dark
        // strokes inside a block give way to the nearby paper colour.
        for (y in 0 until bh) for (x in 0 until bw) {
            var r = 0; var gg = 0; var b = 0
            for (dy in -1..1) for (dx in -1..1) {
                val xx = (x + dx).coerceIn(0, bw - 1); val yy = (y + dy).coerceIn(0, bh - 1)
                val c = sp[yy * bw + xx]
                r = max(r, Color.red(c)); gg = max(gg, Color.green(c)); b = max(b, Color.blue(c))
            }
            bg[y * bw + x] = Color.rgb(r, gg, b)
        }
        // Filtered upscaling makes the background estimate change smoothly across the full image.
        val bgBig = Bitmap.createScaledBitmap(fromPixels(bg, bw, bh), w, h, true)
        val bp = pixels(bgBig); bgBig.recycle()
        val px = pixels(bmp)
        for (i in px.indices) {
            val c = px[i]; val b = bp[i]
            // Divides by the background with a floor of 40, so dark regions are not blown up. For
            // example, a value of 180 on a background of 200 becomes 229, and anything at or above
            // its background clips to 255.
            fun ch(v: Int, base: Int) = (v * 255 / max(base, 40)).coerceIn(0, 255)
            var r = ch(Color.red(c), Color.red(b)); var gg = ch(Color.green(c), Color.green(b)); var bl = ch(Color.blue(c), Color.blue(b))
            if (strong) {
                var l = (r * 299 + gg * 587 + bl * 114) / 1000
                // Grey above 215 becomes pure white, and the rest is stretched so 40 maps to 0 and
                // 215 to 255; for example, 127 becomes 126.
                l = if (l > 215) 255 else ((l - 40) * 255 / 175).coerceIn(0, 255)
                r = l; gg = l; bl = l
            } else {
                // Colour mode only snaps near-white pixels, with all channels above 235, to white.
                if (r > 235 && gg > 235 && bl > 235) { r = 255; gg = 255; bl = 255 }
            }
            px[i] = Color.rgb(r, gg, bl)
        }
        return fromPixels(px, w, h)
    }

    /** 去笔迹：饱和的蓝/红笔迹改成白（试卷去答案）。 */
    fun removePenInk(bmp: Bitmap): Bitmap {
        val px = pixels(bmp); val hsv = FloatArray(3)
        for (i in px.indices) {
            Color.colorToHSV(px[i], hsv)
            // Hue windows are 190–260° for blue and below 20° or above 330° for red. The
            // saturation and value floors leave grey text and dark print untouched.
            val blue = hsv[0] in 190f..260f; val red = hsv[0] < 20f || hsv[0] > 330f
            if (hsv[1] > 0.35f && hsv[2] > 0.25f && (blue || red)) px[i] = Color.WHITE
        }
        return fromPixels(px, bmp.width, bmp.height)
    }

    /** 裁掉四周的暗边（每边至多 12%）；没有暗边时原样返回。 */
    fun trimDarkBorders(bmp: Bitmap): Bitmap {
        val w = bmp.width; val h = bmp.height
        val px = pixels(bmp)
        // A row or column counts as dark when its mean brightness is below 70.
        fun rowDark(y: Int): Boolean { var s = 0L; for (x in 0 until w) s += lum(px[y * w + x]); return s / w < 70 }
        fun colDark(x: Int): Boolean { var s = 0L; for (y in 0 until h) s += lum(px[y * w + x]); return s / h < 70 }
        var top = 0; var bottom = h; var left = 0; var right = w
        // Each edge is trimmed while its line is dark, up to 12% of that dimension; the bottom >
        // top + 1 and right > left + 1 checks keep at least one row and one column.
        while (top < h * 0.12f && rowDark(top)) top++
        while (h - bottom < h * 0.12f && bottom > top + 1 && rowDark(bottom - 1)) bottom--
        while (left < w * 0.12f && colDark(left)) left++
        while (w - right < w * 0.12f && right > left + 1 && colDark(right - 1)) right--
        if (top == 0 && left == 0 && bottom == h && right == w) return bmp
        // When no edge moved, the input object itself was returned above; otherwise this crops to
        // the kept region.
        return Bitmap.createBitmap(bmp, left, top, right - left, bottom - top)
    }

    /** 锐化：反锐化掩模，p + amount·(p − 3×3 均值)。 */
    fun sharpen(bmp: Bitmap, amount: Float): Bitmap {
        val w = bmp.width; val h = bmp.height
        val px = pixels(bmp); val out = IntArray(px.size)
        for (y in 0 until h) for (x in 0 until w) {
            var r = 0; var g = 0; var b = 0
            for (dy in -1..1) for (dx in -1..1) {
                // Neighbour coordinates are clamped, so edge pixels reuse their border neighbours
                // in the 3×3 sum.
                val c = px[(y + dy).coerceIn(0, h - 1) * w + (x + dx).coerceIn(0, w - 1)]
                r += Color.red(c); g += Color.green(c); b += Color.blue(c)
            }
            val c = px[y * w + x]
            // m is the 3×3 sum, so m/9 is the mean. With amount 1, a value of 100 and a mean of
            // 120 give 100 + (100 − 120) = 80, which deepens contrast at edges.
            fun s(v: Int, m: Int) = (v + amount * (v - m / 9f)).toInt().coerceIn(0, 255)
            out[y * w + x] = Color.rgb(s(Color.red(c), r), s(Color.green(c), g), s(Color.blue(c), b))
        }
        return fromPixels(out, w, h)
    }

    /** 贴章/签字：(图片文件, 中心 fx, fy 归一化)，章宽为页宽的 28%；无章时原样返回。 */
    fun applyStamps(bmp: Bitmap, stamps: List<Triple<File, Float, Float>>): Bitmap {
        if (stamps.isEmpty()) return bmp
        // Stamps are drawn on a mutable copy, so the input bitmap is left untouched.
        val out = bmp.copy(Bitmap.Config.ARGB_8888, true)
        val c = Canvas(out)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        for ((f, fx, fy) in stamps) {
            // A stamp file that cannot be decoded is skipped instead of failing the page.
            val st = BitmapFactory.decodeFile(f.absolutePath) ?: continue
            // Width is 28% of the page and height keeps the stamp's aspect ratio. On a 1000 px
            // page, a 200×100 stamp becomes 280×140, centred at (fx·width, fy·height).
            val sw = out.width * 0.28f; val sh = sw * st.height / st.width
            val cx = fx * out.width; val cy = fy * out.height
            c.drawBitmap(st, null, android.graphics.RectF(cx - sw / 2, cy - sh / 2, cx + sw / 2, cy + sh / 2), paint)
            st.recycle()
        }
        return out
    }

    /** 手动裁剪：四角拉正（同透视校正）。 */
    fun cropQuadSimple(bmp: Bitmap, pts: FloatArray): Bitmap = warpPerspective(bmp, pts)

    /** 公章：红色圆环、五角星与章名 [name]，透明底。 */
    fun makeSealStamp(name: String): Bitmap {
        val n = 400
        val out = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val red = Color.rgb(214, 36, 36)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = red; style = Paint.Style.STROKE; strokeWidth = 14f }
        // A ring radius of 188 with a 14 px stroke reaches 195 px, which stays inside the 200 px
        // half-width.
        c.drawCircle(n / 2f, n / 2f, n / 2f - 12f, p)
        p.style = Paint.Style.FILL
        val star = Path()
        // Ten vertices alternate between radius 70 and 28 at 36° steps, starting straight up at
        // −90°, which gives a five-pointed star.
        for (k in 0 until 10) {
            val r = if (k % 2 == 0) 70f else 28f
            val a = Math.toRadians(-90.0 + k * 36.0)
            val x = n / 2f + (r * Math.cos(a)).toFloat(); val y = n / 2f + (r * Math.sin(a)).toFloat()
            if (k == 0) star.moveTo(x, y) else star.lineTo(x, y)
        }
        star.close(); c.drawPath(star, p)
        p.textSize = 46f; p.textAlign = Paint.Align.CENTER
        // The name is centred horizontally with its baseline at 80% of the height, below the star.
        c.drawText(name, n / 2f, n * 0.8f, p)
        return out
    }

    /** 证件拼页：A4 白底（150dpi），正面在上、反面在下，各按 85.6mm 宽放置。 */
    fun combineIdCard(front: Bitmap, back: Bitmap): Bitmap {
        val pw = 1240; val ph = 1754
        val out = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
        val c = Canvas(out); c.drawColor(Color.WHITE)
        // 85.6 mm at 150 dpi is about 505.5 px; taking the minimum with 90% of the page width
        // keeps the card inside the 1240 px sheet.
        val cardW = 85.6f / 25.4f * 150f
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        for ((k, b) in listOf(front, back).withIndex()) {
            // Height keeps each image's aspect ratio; for example, a 1000×630 picture becomes
            // about 505.5×318.5.
            val cw = min(cardW, pw * 0.9f); val ch = cw * b.height / b.width
            // The front is centred at 28% of the height (about 491 px) and the back at 72% (about
            // 1263 px).
            val cy = ph * (if (k == 0) 0.28f else 0.72f)
            c.drawBitmap(b, null, android.graphics.RectF((pw - cw) / 2, cy - ch / 2, (pw + cw) / 2, cy + ch / 2), paint)
        }
        return out
    }

    /** 把相邻的线位置合成一条（相差不到 gap 像素）。 */
    private fun cluster(idx: List<Int>, gap: Int): List<Int> {
        // Expects idx in ascending order. Each run whose neighbours differ by at most gap becomes
        // its midpoint, so [10, 11, 12, 50, 51] with gap 3 gives [11, 50].
        val out = ArrayList<Int>(); var start = -1; var last = -1
        for (i in idx) {
            if (start < 0) { start = i; last = i; continue }
            if (i - last > gap) { out.add((start + last) / 2); start = i }
            last = i
        }
        if (start >= 0) out.add((start + last) / 2)
        return out
    }

    /**
     * 表格格线：深色像素占一行六成以上的算横线，在首末横线之间占一列六成以上的算竖线；至少 2 横 2 竖才算表格，
     * 返回 (行数, 列数, cells[r][c])，否则 null。
     */
    fun tableCellRects(bmp: Bitmap): Triple<Int, Int, Array<Array<RectF>>>? {
        val w = bmp.width; val h = bmp.height
        val px = pixels(bmp)
        // Pixels with brightness below 110 count as ink.
        val dark = BooleanArray(px.size) { lum(px[it]) < 110 }
        val rows = (0 until h).filter { y -> var n = 0; for (x in 0 until w) if (dark[y * w + x]) n++; n > w * 0.6f }
        // The cluster gap is 1% of the image height but at least 3 px, which merges the several
        // pixel rows of a thick line.
        val hl = cluster(rows, max(3, h / 100))
        if (hl.size < 2) return null
        // Vertical lines are only counted between the first and last horizontal line, so text
        // above or below the table does not dilute the 60% test.
        val cols = (0 until w).filter { x -> var n = 0; for (y in hl.first()..hl.last()) if (dark[y * w + x]) n++; n > (hl.last() - hl.first()) * 0.6f }
        val vl = cluster(cols, max(3, w / 100))
        if (vl.size < 2) return null
        // n lines bound n − 1 bands, so 3 horizontal and 4 vertical lines give 2 rows × 3 columns.
        val rn = hl.size - 1; val cn = vl.size - 1
        // Each cell is inset 3 px from its lines so the ruling itself stays outside it.
        val cells = Array(rn) { r -> Array(cn) { c ->
            RectF(vl[c] + 3f, hl[r] + 3f, vl[c + 1] - 3f, hl[r + 1] - 3f) } }
        return Triple(rn, cn, cells)
    }

}
