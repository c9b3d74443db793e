/*
 * Turns a photo into an ID-style picture offline. cutout runs on the Default dispatcher, trying ML
 * Kit selfie segmentation first and the pixel flood-fill in cutoutSync whenever that throws or
 * returns null. Both paths yield a Cut: a full-frame ARGB bitmap with soft alpha, plus bounds
 * around pixels whose alpha exceeds 40. The subject can then be edited in place with repairStroke,
 * rendered by flatten, idPhoto or sheet (the last two share drawSubject for placement), and
 * written out as PNG by saveToGallery. Both cutout paths shrink the input through scaleToMax and
 * recycle only a scaled copy, leaving the caller's bitmap alone.
 */
package com.galnebex.app.cutout

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import com.galnebex.app.L10n
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 离线证件照制作：
 *   抠图：ML Kit 自拍分割优先，失败或不合格时走纯像素洪水填充兜底；
 *   边缘：半透明过渡带去色；
 *   输出：按规格排版（单张 / 6 寸相纸），可选底色或透明，保存到相册。
 */
object CutoutEngine {

    /** 证件照规格（像素尺寸按标准比例） */
    enum class Spec(val label: String, val w: Int, val h: Int) {
        /**
         * w and h are output pixel sizes. FREE carries 0×0, which idPhoto raises to 1×1 when
         * allocating its bitmap.
         */
        FREE(L10n.t("原图"), 0, 0),
        ONE(L10n.t("一寸 25×35"), 295, 413),
        TWO(L10n.t("二寸 35×49"), 413, 579),
        SMALL_TWO(L10n.t("小二寸 35×45"), 413, 531),
        VISA(L10n.t("签证 33×48"), 390, 567),
        /**
         * SHEET's size is used only as the landscape canvas for the print layout built by sheet.
         */
        SHEET(L10n.t("6寸排版"), 1795, 1205)
    }

    /** 底色预设（null = 透明PNG） */
    val BACKGROUNDS: List<Pair<String, Int?>> = listOf(
        L10n.t("白底") to Color.WHITE,
        L10n.t("红底") to Color.rgb(224, 59, 59),
        L10n.t("蓝底") to Color.rgb(67, 142, 219),
        L10n.t("灰底") to Color.rgb(200, 200, 200),
        L10n.t("透明") to null
    )

    /** 抠图结果：主体透明图 + 紧贴内容的包围盒 */
    data class Cut(val subject: Bitmap, val bounds: Rect)

    // ========================= 主入口 =========================

    /** 统一抠图入口：AI 软分割优先，失败/不合格时走同步兜底 */
    suspend fun cutout(src: Bitmap): Cut? = withContext(Dispatchers.Default) {
        // runCatching turns an exception from the AI path into null, so both a thrown error and a
        // rejected result fall through to cutoutSync. The whole call is null only when the
        // fallback also rejects the image.
        runCatching { aiCutout(src) }.getOrNull() ?: cutoutSync(src)
    }

    /**
     * Built once on first use and shared by every aiCutout call. SINGLE_IMAGE_MODE treats each
     * bitmap on its own.
     */
    private val segmenter by lazy {
        // RAW_SIZE_MASK：蒙版直接按输入图尺寸输出
        val opts = SelfieSegmenterOptions.Builder()
            .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
            .enableRawSizeMask()
            .build()
        Segmentation.getClient(opts)
    }

    private suspend fun aiCutout(src: Bitmap): Cut? {
        // AI 分支送入长边不超过 1440 的图
        val img = scaleToMax(src, 1440)
        // awaitTask reports a failed task as a cancellation carrying its cause. Catching Throwable
        // turns that into null after freeing the scaled copy.
        val mask = try {
            awaitTask(segmenter.process(InputImage.fromBitmap(img, 0)))
        } catch (e: Throwable) {
            if (img !== src) img.recycle(); return null
        }
        val w = img.width; val h = img.height
        val mw = mask.width; val mh = mask.height
        val buf = mask.buffer   // 前景概率蒙版

        val px = IntArray(w * h)
        img.getPixels(px, 0, w, 0, 0, w, h)

        var minX = w; var minY = h; var maxX = -1; var maxY = -1
        for (y in 0 until h) {
            // When the mask and image sizes differ, the nearest mask row is picked by integer
            // scaling. Example: h = 1440, mh = 720, y = 1000 gives my = 500.
            val my = if (mh == h) y else y * mh / h
            for (x in 0 until w) {
                val mx = if (mw == w) x else x * mw / w
                // The mask holds one float confidence (0..1) per pixel, taken here as 0..255.
                // Example: v = 100 gives (100 − 40) × 255 / 120 = 127.
                val v = (buf.getFloat((my * mw + mx) * 4) * 255f).toInt()
                // ≤40 视为背景，≥160 视为前景，中间线性过渡
                val a = when {
                    v <= 40 -> 0
                    v >= 160 -> 255
                    else -> (v - 40) * 255 / 120
                }
                val i = y * w + x
                // Only the alpha byte is replaced and the original RGB is kept, so the ints stay
                // unpremultiplied, as setPixels expects.
                px[i] = (a shl 24) or (px[i] and 0x00FFFFFF)
                // Only pixels above alpha 40 widen the box, so a faint halo does not. Example: v =
                // 60 gives a = 42, which is counted.
                if (a > 40) {
                    if (x < minX) minX = x; if (x > maxX) maxX = x
                    if (y < minY) minY = y; if (y > maxY) maxY = y
                }
            }
        }
        // Rejects the result both when nothing qualified (maxX stays −1, minX stays w) and when
        // the subject is a single column or row.
        if (maxX <= minX || maxY <= minY) {                     // 主体过小或为空：交给兜底
            if (img !== src) img.recycle(); return null
        }

        // ===== 边缘去色 =====
        decontaminateEdges(px, w, h)

        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(px, 0, w, 0, 0, w, h)
        if (img !== src) img.recycle()
        // Rect right and bottom are exclusive, hence the +1.
        return Cut(out, Rect(minX, minY, maxX + 1, maxY + 1))
    }

    /**
     * Bridges a Play Services Task to a coroutine. The isActive checks ignore callbacks that
     * arrive after the coroutine was cancelled.
     */
    private suspend fun <T> awaitTask(task: Task<T>): T =
        suspendCancellableCoroutine { cont ->
            task.addOnSuccessListener { if (cont.isActive) cont.resume(it) }
            task.addOnFailureListener { if (cont.isActive) cont.cancel(it) }
        }

    /**
     * 边缘去色：对半透明过渡带（alpha 8~247）的像素，把颜色替换为 3 像素半径内最近的
     * 确定前景像素（α≥250）的颜色；原始 alpha 不变。
     */
    private fun decontaminateEdges(px: IntArray, w: Int, h: Int) {
        // Border rows and columns are never collected. Rewriting a dirty pixel changes only its
        // colour, never its alpha, so the set of α≥250 sources stays the same for the whole second
        // pass.
        val dirty = ArrayList<Int>(1024)
        for (y in 1 until h - 1) {
            for (x in 1 until w - 1) {
                val i = y * w + x
                val a = (px[i] ushr 24)
                if (a in 8..247) dirty += i
            }
        }
        for (idx in dirty) {
            val cx = idx % w; val cy = idx / w
            // Searches a 7×7 window for the nearest source by squared distance. The strict < keeps
            // the first pixel in scan order on ties. If no source is found, the pixel keeps its
            // own colour.
            var best = -1; var bestD = 999
            val rr = 3
            for (dy in -rr..rr) {
                val yy = cy + dy; if (yy < 0 || yy >= h) continue
                for (dx in -rr..rr) {
                    val xx = cx + dx; if (xx < 0 || xx >= w) continue
                    val d = dx * dx + dy * dy
                    // The distance test comes first, so a neighbour's alpha is read only when it
                    // could beat the current best.
                    if (d < bestD) {
                        val j = yy * w + xx
                        if ((px[j] ushr 24) >= 250) { bestD = d; best = j }
                    }
                }
            }
            if (best >= 0) {
                val a = px[idx] ushr 24
                px[idx] = (a shl 24) or (px[best] and 0x00FFFFFF)
            }
        }
    }

    // ========================= 抠图 =========================

    /** 两色的平均通道差 */
    private fun dist(a: Int, b: Int): Int {
        // Example: white against (200,200,200) gives (55+55+55)/3 = 55, just under the 60 seed
        // threshold.
        val dr = abs(Color.red(a) - Color.red(b))
        val dg = abs(Color.green(a) - Color.green(b))
        val db = abs(Color.blue(a) - Color.blue(b))
        return (dr + dg + db) / 3
    }

    /**
     * 兜底抠图：沿四边采样估计背景色，从四边做洪水填充标记背景，
     * 经占比与连通性质检后羽化 alpha 得到主体。
     */
    private fun cutoutSync(src: Bitmap): Cut? {
        // Inputs under 32 pixels on either side after scaling are rejected outright.
        val subj = scaleToMax(src, 1000)                 // 兜底分支缩到 1000px 内
        val w = subj.width; val h = subj.height
        if (w < 32 || h < 32) return null
        val px = IntArray(w * h); subj.getPixels(px, 0, w, 0, 0, w, h)

        // 1) 四边采样 → 背景参考色（均值）
        var rs = 0L; var gs = 0L; var bs = 0L; var n = 0
        fun sample(x: Int, y: Int) { val c = px[y * w + x]; rs += Color.red(c); gs += Color.green(c); bs += Color.blue(c); n++ }
        // Corner pixels are sampled more than once. With both sides at least 32, n is always
        // positive here.
        var x = 0; while (x < w) {                        // 每边密集采样（步长 2）
            sample(x, 0); sample(x, h - 1); x += 2
        }
        var y = 0; while (y < h) {
            sample(0, y); sample(w - 1, y); y += 2
        }
        if (n == 0) return null
        // This is a plain mean, so a border with two distinct colours yields a reference that may
        // match neither.
        val bgRef = Color.rgb((rs / n).toInt(), (gs / n).toInt(), (bs / n).toInt())

        // 2) BFS：从四边接近背景色的像素出发洪水填充，标定背景
        val isBg = BooleanArray(w * h)
        // push marks a pixel before enqueuing it, so each index enters the queue at most once and
        // w*h slots are enough.
        val queue = IntArray(w * h); var head = 0; var tail = 0
        fun push(i: Int) { if (!isBg[i]) { isBg[i] = true; queue[tail++] = i } }
        // Seeds are border pixels within 60 of the reference; the other border pixels start as
        // foreground.
        for (xi in 0 until w) { if (dist(px[xi], bgRef) < 60) push(xi); if (dist(px[(h - 1) * w + xi], bgRef) < 60) push((h - 1) * w + xi) }
        for (yi in 0 until h) { if (dist(px[yi * w], bgRef) < 60) push(yi * w); if (dist(px[yi * w + w - 1], bgRef) < 60) push(yi * w + w - 1) }
        val globalTol = 105                               // 扩张像素相对背景参考色的容差
        while (head < tail) {
            val i = queue[head++]; val cx = i % w; val cy = i / w
            val c = px[i]
            // Growth needs two things: closeness to the pixel it spreads from (< 30) and closeness
            // to the reference (< 105). A slow gradient can creep step by step, but it stops once
            // it drifts 105 away. Example: a neighbour 25 from c but 110 from bgRef is not pushed.
            fun tryN(ni: Int) { if (!isBg[ni] && dist(px[ni], c) < 30 && dist(px[ni], bgRef) < globalTol) push(ni) }
            if (cx > 0) tryN(i - 1); if (cx < w - 1) tryN(i + 1); if (cy > 0) tryN(i - w); if (cy < h - 1) tryN(i + w)
        }

        // 3) 质检：前景占比过小或过大视为失败
        var subjCount = 0
        // Example: a 1000×750 image fails with fewer than 45,000 or more than 727,500 foreground
        // pixels.
        val total = w * h; for (i in 0 until total) { if (!isBg[i]) subjCount++ }
        val ratio = subjCount.toFloat() / (w * h)
        if (ratio < 0.06f || ratio > 0.97f) return null
        // 连通性检查：最大前景连通块占全部前景比例过低视为碎片化失败
        if (subjCount > 0) {
            val visited = BooleanArray(w * h)
            // Only foreground pixels are enqueued, each once thanks to visited, so subjCount slots
            // suffice.
            val q = IntArray(subjCount); var maxBlob = 0
            for (i in 0 until total) {
                if (isBg[i] || visited[i]) continue
                var qh = 0; var qt = 0; q[qt++] = i; visited[i] = true; var size = 0
                while (qh < qt) {
                    val j = q[qh++]; size++; val x0 = j % w; val y0 = j / w
                    if (x0 > 0 && !isBg[j - 1] && !visited[j - 1]) { visited[j - 1] = true; q[qt++] = j - 1 }
                    if (x0 < w - 1 && !isBg[j + 1] && !visited[j + 1]) { visited[j + 1] = true; q[qt++] = j + 1 }
                    if (y0 > 0 && !isBg[j - w] && !visited[j - w]) { visited[j - w] = true; q[qt++] = j - w }
                    if (y0 < h - 1 && !isBg[j + w] && !visited[j + w]) { visited[j + w] = true; q[qt++] = j + w }
                }
                if (size > maxBlob) maxBlob = size
            }
            // Example: 100,000 foreground pixels whose largest 4-connected blob has 30,000 give
            // 0.30 and are rejected.
            if (maxBlob.toFloat() / subjCount < 0.35f) return null
        }

        // 4) 3×3 均值羽化 alpha，并收集内容包围盒
        val alpha = IntArray(w * h)
        // Alpha starts binary and is then box-blurred. Each output is the mean over neighbours
        // inside the image, so corners average 4 values and edges 6. A foreground pixel with 3
        // background neighbours becomes 255×6/9 = 170. A background pixel with 3 foreground
        // neighbours becomes 85, which is above 40, so it still counts toward the bounds.
        for (i in 0 until total) alpha[i] = if (isBg[i]) 0 else 255
        val soft = IntArray(w * h)
        for (yi in 0 until h) for (xi in 0 until w) {
            var sum = 0; var cnt = 0
            for (dy in -1..1) for (dx in -1..1) {
                val yy = yi + dy; val xx = xi + dx
                if (yy in 0 until h && xx in 0 until w) { sum += alpha[yy * w + xx]; cnt++ }
            }
            soft[yi * w + xi] = sum / cnt
        }
        var minX = w; var minY = h; var maxX = -1; var maxY = -1
        for (yi in 0 until h) for (xi in 0 until w) {
            val i = yi * w + xi
            val a = soft[i]
            val c = px[i]
            px[i] = (a shl 24) or (c and 0x00FFFFFF)
            if (a > 40) { if (xi < minX) minX = xi; if (xi > maxX) maxX = xi; if (yi < minY) minY = yi; if (yi > maxY) maxY = yi }
        }
        if (maxX <= minX || maxY <= minY) return null
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(px, 0, w, 0, 0, w, h)
        if (subj !== src) subj.recycle()
        return Cut(out, Rect(minX, minY, maxX + 1, maxY + 1))
    }

    // ========================= 人工修补 =========================

    /** 单笔修补：在主体位图上画一个实心圆；erase 时清为透明，否则补上不透明白色 */
    fun repairStroke(subject: Bitmap, x: Float, y: Float, radius: Float, erase: Boolean) {
        // Draws directly into subject, which must be mutable; the bitmaps cutout produces come
        // from createBitmap and are. Cut.bounds is not updated, so later renders still crop to the
        // original box plus any padding.
        val c = Canvas(subject)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (erase) Color.TRANSPARENT else Color.WHITE
            // CLEAR zeroes both colour and alpha inside the circle whatever the paint colour.
            // SRC_OVER lays opaque white on top.
            xfermode = PorterDuffXfermode(if (erase) PorterDuff.Mode.CLEAR else PorterDuff.Mode.SRC_OVER)
            style = Paint.Style.FILL
        }
        c.drawCircle(x, y, radius, p)
    }

    // ========================= 输出 =========================

    private fun paintSmooth(): Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * 把紧贴内容的透明主体四周留 2% 边后裁出，可选铺底色（bg 为 null 时保持透明）。
     * 绘制使用 FILTER_BITMAP_FLAG 双线性过滤。
     */
    fun flatten(cut: Cut, bg: Int?): Bitmap {
        val b = cut.bounds
        // Example: 400×600 bounds give pad = 12. Each edge is then clamped to the bitmap.
        val pad = (max(b.width(), b.height()) * 0.02f).roundToInt()
        val left = (b.left - pad).coerceAtLeast(0)
        val top = (b.top - pad).coerceAtLeast(0)
        val right = (b.right + pad).coerceAtMost(cut.subject.width)
        val bottom = (b.bottom + pad).coerceAtMost(cut.subject.height)
        val w = (right - left).coerceAtLeast(1); val h = (bottom - top).coerceAtLeast(1)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        if (bg != null) c.drawColor(bg)
        // Source and destination have the same size, so this is a 1:1 copy onto the optional
        // background.
        c.drawBitmap(cut.subject, Rect(left, top, right, bottom), RectF(0f, 0f, w.toFloat(), h.toFloat()), paintSmooth())
        return out
    }

    /** 单张证件照：按规格尺寸铺底色，主体按 fillRatio 占输出高度缩放、水平居中，offset 调整垂直位置 */
    fun idPhoto(cut: Cut, spec: Spec, bg: Int, fillRatio: Float = 0.78f, offset: Float = 0f): Bitmap {
        // bg is non-null, so the result is always opaque.
        val out = Bitmap.createBitmap(spec.w.coerceAtLeast(1), spec.h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(out); c.drawColor(bg)
        drawSubject(c, cut, spec.w.toFloat(), spec.h.toFloat(), fillRatio, offset)
        return out
    }

    /** 在 outW×outH 区域内绘制主体：按 fillRatio 缩放、水平居中，顶部留 6%，offset 以输出高度的 15% 为单位下移 */
    private fun drawSubject(c: Canvas, cut: Cut, outW: Float, outH: Float, fillRatio: Float, offset: Float) {
        val b = cut.bounds
        val subjH = b.height().coerceAtLeast(1); val subjW = b.width().coerceAtLeast(1)
        val targetH = outH * fillRatio
        // Scale comes from height alone, and width follows. Example: ONE (413 high) with fillRatio
        // 0.78 gives targetH ≈ 322.1. A 400×600 subject then gets k ≈ 0.537, draws about 215 wide,
        // and starts at dx ≈ 40. A very wide subject gives a negative dx and is clipped by the
        // canvas.
        val k = targetH / subjH
        val drawW = subjW * k; val drawH = subjH * k
        val dx = (outW - drawW) / 2f
        // Example: outH 413 and offset 1 give dy ≈ 24.8 + 62.0 = 86.8.
        val dy = outH * 0.06f + outH * offset * 0.15f
        c.drawBitmap(cut.subject, Rect(b.left, b.top, b.right, b.bottom), RectF(dx, dy, dx + drawW, dy + drawH), paintSmooth())
    }

    /** 6 寸相纸排版：4 列，二寸 1 行、其余 2 行；每格铺底色画主体并描灰色边框 */
    fun sheet(cut: Cut, spec: Spec, bg: Int): Bitmap {
        val sheetW = Spec.SHEET.w; val sheetH = Spec.SHEET.h
        val out = Bitmap.createBitmap(sheetW, sheetH, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(Color.WHITE)
        val cols = 4
        val rows = if (spec == Spec.TWO) 1 else 2
        val gap = 24f
        val availW = sheetW - gap * (cols + 1)
        val availH = sheetH - gap * (rows + 1)
        val cellW = availW / cols; val cellH = availH / rows
        // Fits the spec's aspect into a cell. Example for ONE: availW 1675 gives cellW 418.75, and
        // availH 1133 gives cellH 566.5. The scale is min(1.42, 1.372) = 1.372, so each photo is
        // about 404.7×566.5.
        val scale = min(cellW / spec.w, cellH / spec.h)
        val pw = spec.w * scale; val ph = spec.h * scale
        val linePaint = Paint().apply { color = Color.rgb(176, 176, 176); style = Paint.Style.STROKE; strokeWidth = 1f }
        for (r in 0 until rows) for (col in 0 until cols) {
            val x = gap + col * (cellW + gap) + (cellW - pw) / 2f
            val y = gap + r * (cellH + gap) + (cellH - ph) / 2f
            // The clip keeps each photo inside its frame, and translate lets drawSubject work in
            // cell-local coordinates. restore comes before the border so the stroke is not
            // clipped.
            c.save()
            c.clipRect(x, y, x + pw, y + ph)
            c.translate(x, y); c.drawColor(bg); drawSubject(c, cut, pw, ph, 0.78f, 0f)
            c.restore()
            c.drawRect(x, y, x + pw, y + ph, linePaint)
        }
        return out
    }

    // ========================= 落盘相册 =========================

    /** 保存 PNG 到「Pictures/摆拍王证件照」，返回 Uri，失败返回 null */
    fun saveToGallery(ctx: Context, bmp: Bitmap, name: String): Uri? {
        // The lowercase check stops ".PNG" names from getting a second extension.
        val fileName = if (name.lowercase().endsWith(".png")) name else "$name.png"
        return runCatching {
            // On API 29+ the entry is inserted with IS_PENDING = 1, which hides it from other apps
            // until the write finishes and the update below clears the flag.
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, L10n.t("Pictures/摆拍王证件照"))
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                // runCatching is inline, so this return exits saveToGallery itself with null.
                val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
                ctx.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: return null
                values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0)
                ctx.contentResolver.update(uri, values, null, null)
                uri
            } else {
                // Before API 29 the file is written straight into the public Pictures directory.
                // Any exception there, such as missing storage permission, becomes null through
                // runCatching.
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), L10n.t("摆拍王证件照"))
                dir.mkdirs()
                val f = File(dir, fileName)
                FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                Uri.fromFile(f)
            }
        }.getOrNull()
    }

    // ========================= 工具 =========================

    /** 缩放到长边不超过 maxSide；不放大 */
    fun scaleToMax(src: Bitmap, maxSide: Int): Bitmap {
        val m = max(src.width, src.height)
        // Returns the same instance when no shrinking is needed; callers rely on that identity to
        // decide whether to recycle. Example: 4000×3000 with maxSide 1440 gives k = 0.36 and a
        // 1440×1080 bitmap.
        if (m <= maxSide) return src
        val k = maxSide.toFloat() / m
        val w = (src.width * k).roundToInt().coerceAtLeast(1)
        val h = (src.height * k).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, w, h, true)
    }
}
