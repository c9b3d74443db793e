/*
 * Color and geometry edits for photos, as a stateless object whose public methods each return
 * either a new Bitmap or the unchanged source. Color edits build a ColorMatrix and hand it to
 * applyMatrix, which draws the source through a ColorMatrixColorFilter onto a fresh bitmap. Burst
 * fusion, face brightening and skin neutralization instead read pixels into an IntArray, rewrite
 * them and store them in a new bitmap. autoEnhance measures brightness with avgLuma and passes the
 * result into adjust, which can chain blendBlur. Callers must check whether the returned bitmap is
 * the source before recycling either one.
 */
package com.galnebex.app.editor

import android.graphics.Bitmap
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import com.galnebex.app.L10n
import kotlin.math.roundToInt

/**
 * 图像处理，基于 Android 原生 Bitmap / ColorMatrix API。
 *
 * - 连拍融合降噪、面部补光：逐像素处理。
 * - 调节/滤镜/美化：ColorMatrix 颜色变换。
 * - 自动：根据平均亮度自适应调节；自动白平衡。
 * - 裁切：按比例居中裁切、取景框裁边。
 */
object ImageProcessor {

    // -------- 连拍融合降噪 ----------
    // 「基准帧 + 多帧对齐加权平均」：以第一帧为参照，在缩略灰度图上粗搜逐帧的整数平移
    // (dx,dy)（SAD 最小），再把各帧对齐到基准画面后按与基准的色差加权平均 ——
    // 随机噪点平均后互相抵消；与基准色差大的像素（如运动的主体）权重趋近 0，保留基准帧。
    // 帧数不足 2、尺寸小于 64 或各帧尺寸不一致时返回 null。
    fun fuseBurst(frames: List<Bitmap>): Bitmap? {
        // Fusion needs the base frame plus at least one other frame; otherwise null tells the
        // caller to keep what it has.
        if (frames.size < 2) return null
        val w = frames[0].width; val h = frames[0].height
        // Every frame must match the base size, because all pixel indices below use the base width
        // and height.
        if (w < 64 || h < 64 || frames.any { it.width != w || it.height != h }) return null
        // 缩略灰度图（降采样 8×）供对齐匹配用
        val ds = 8
        // For example, a 4000×3000 frame gives a 500×375 thumbnail; integer division drops any
        // remainder.
        val tw = w / ds; val th = h / ds
        fun small(b: Bitmap): IntArray {
            val s = Bitmap.createScaledBitmap(b, tw, th, true)
            val px = IntArray(tw * th); s.getPixels(px, 0, tw, 0, 0, tw, th); s.recycle()
            // The gray weights 77+150+29 sum to 256, so shifting right by 8 keeps the result in
            // 0..255.
            return IntArray(px.size) { i ->
                val c = px[i]
                ((c shr 16 and 0xFF) * 77 + (c shr 8 and 0xFF) * 150 + (c and 0xFF) * 29) shr 8
            }
        }
        // grays[0] is the alignment reference, and grays[k] lines up with frames[k].
        val grays = frames.map { small(it) }
        // 逐帧找 (dx,dy)：在 ±6 缩略像素范围内最小化基准与对齐帧的中心区 SAD
        fun findShift(g: IntArray): IntArray {
            // The best score starts at Long.MAX_VALUE, so the first candidate always replaces it.
            var best = Long.MAX_VALUE; var bx = 0; var by = 0
            for (dy in -6..6) for (dx in -6..6) {
                var sad = 0L; var n = 0
                // The loop samples every second thumbnail pixel inside an 8-pixel margin; because
                // the margin exceeds the ±6 search range, the shifted index stays inside the
                // thumbnail.
                var y = 8
                while (y < th - 8) {
                    var x = 8
                    while (x < tw - 8) {
                        sad += kotlin.math.abs(g[(y + dy) * tw + (x + dx)] - grays[0][y * tw + x]).toLong()
                        n++; x += 2
                    }
                    y += 2
                }
                // When the thumbnail is too small for the margin, n stays 0; the clamp avoids
                // dividing by zero, and on equal scores no shift wins.
                sad /= n.coerceAtLeast(1)
                // Candidates are tried from (-6,-6) upward and only a strictly smaller mean
                // replaces the best, so among other equal scores the first one tried is kept.
                if (sad < best || sad == best && dx == 0 && dy == 0) { best = sad; bx = dx; by = dy }
            }
            // For example, a thumbnail best of (2,-1) becomes (16,-8) in full pixels, so alignment
            // moves in steps of 8 pixels.
            return intArrayOf(bx * ds, by * ds)   // 换回原图像素
        }
        // 全分辨率累加：对每个像素，按「与基准的相似度」加权融合
        // （坐标偏移 (dx,dy) 的帧像素；超界时只保留基准本身）。权重由色差决定 ——
        // 色差小 → 参与平均；色差大 → 权重≈0，退回基准帧。
        val accR = FloatArray(w * h); val accG = FloatArray(w * h)
        val accB = FloatArray(w * h); val wgt = FloatArray(w * h)
        // The base frame seeds every pixel with weight 1, so wgt is never zero at the final
        // division.
        val basePx = IntArray(w * h); frames[0].getPixels(basePx, 0, w, 0, 0, w, h)
        for (i in basePx.indices) {
            val c = basePx[i]
            accR[i] = (c shr 16 and 0xFF).toFloat()
            accG[i] = (c shr 8 and 0xFF).toFloat()
            accB[i] = (c and 0xFF).toFloat(); wgt[i] = 1f
        }
        // For example, a mean difference of 11 gives weight 0.5, and a difference of 22 or more
        // gives 0.
        val threshold = 22f   // 平均色差小于它才参与平均
        for (k in 1 until frames.size) {
            val sh = findShift(grays[k])
            val p = IntArray(w * h); frames[k].getPixels(p, 0, w, 0, 0, w, h)
            for (y in 0 until h) {
                // Frame k is sampled at (x+dx, y+dy); rows or columns that fall outside it are
                // skipped, so those pixels keep only the base and any other frames.
                val sy = y + sh[1]; if (sy !in 0 until h) continue
                for (x in 0 until w) {
                    val sx = x + sh[0]; if (sx !in 0 until w) continue
                    val i = y * w + x; val cj = sy * w + sx
                    // Each frame is compared with the original base pixel, not the running
                    // average, so one frame's result does not affect how the next frame is
                    // weighted.
                    val c = p[cj]; val b = basePx[i]
                    val diff = (kotlin.math.abs((c shr 16 and 0xFF) - (b shr 16 and 0xFF))
                            + kotlin.math.abs((c shr 8 and 0xFF) - (b shr 8 and 0xFF))
                            + kotlin.math.abs((c and 0xFF) - (b and 0xFF))) / 3f
                    // 平滑权重：色差越小权重越高、越大越接近 0（非硬阈），减少边界重影
                    val wv = (1f - diff / threshold).coerceIn(0f, 1f)
                    if (wv <= 0f) continue
                    accR[i] += (c shr 16 and 0xFF) * wv
                    accG[i] += (c shr 8 and 0xFF) * wv
                    accB[i] += (c and 0xFF) * wv; wgt[i] += wv
                }
            }
        }
        val outPx = IntArray(w * h)
        for (i in outPx.indices) {
            // For example, base R 100 at weight 1 plus a frame R 110 at weight 0.5 gives
            // (100+55)/1.5 ≈ 103.
            val inv = 1f / wgt[i]
            val rr = (accR[i] * inv).toInt().coerceIn(0, 255)
            val gg = (accG[i] * inv).toInt().coerceIn(0, 255)
            val bb = (accB[i] * inv).toInt().coerceIn(0, 255)
            // Output alpha is forced opaque; any alpha in the input frames is dropped.
            outPx[i] = (0xFF shl 24) or (rr shl 16) or (gg shl 8) or bb
        }
        val out = Bitmap.createBitmap(w, h, frames[0].config ?: Bitmap.Config.ARGB_8888)
        out.setPixels(outPx, 0, w, 0, 0, w, h)
        return out
    }

    // -------- 面部补光（脸部区域提亮）----------
    // 以鼻子位置（归一化坐标）为中心，用椭圆渐变遮罩提亮脸部，
    // 融合是逐像素渐变，边缘不生硬。
    // strength 为 0 或无鼻子点（坐标为负）时返回原图。
    fun faceFlash(src: Bitmap, noseX: Float, noseY: Float, strength: Float): Bitmap {
        // The source itself is returned here, so the result may be the same object as src.
        if (strength <= 0f || noseX < 0f || noseY < 0f) return src
        val w = src.width; val h = src.height
        // noseX and noseY are fractions of the width and height.
        val cx = noseX * w; val cy = noseY * h
        // For example, a 1000×2000 image gives radii of 160 and 400 pixels.
        val rx = w * 0.16f; val ry = h * 0.20f     // 脸部近似椭圆

        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        // Strength is applied twice, once here and again in f, so the peak gain is 1+0.55·s²: s=1
        // gives 1.55 at the center and s=0.5 gives 1.1375.
        val boost = 1f + 0.55f * strength          // 最大提亮强度
        for (y in 0 until h) {
            val ny = (y - cy) / ry
            // Rows outside the ellipse's vertical extent are skipped before the column loop.
            if (kotlin.math.abs(ny) >= 1f) continue
            for (x in 0 until w) {
                val nx = (x - cx) / rx
                val d2 = nx * nx + ny * ny
                if (d2 >= 1f) continue
                // 渐变权重（中心 1 → 边缘 0，平滑过渡）
                val wgt = (1f - d2) * (1f - d2)
                val f = 1f + (boost - 1f) * wgt * strength
                val idx = y * w + x
                val c = px[idx]
                val r = (c shr 16 and 0xFF)
                val g = (c shr 8 and 0xFF)
                val b = (c and 0xFF)
                // Alpha is kept; channels are clipped only at 255 because f is never below 1.
                px[idx] = (c and 0xFF000000.toInt()) or
                          (((r * f).toInt()).coerceAtMost(255) shl 16) or
                          (((g * f).toInt()).coerceAtMost(255) shl 8) or
                          ((b * f).toInt()).coerceAtMost(255)
            }
        }
        val out = Bitmap.createBitmap(w, h, src.config ?: Bitmap.Config.ARGB_8888)
        out.setPixels(px, 0, w, 0, 0, w, h)
        return out
    }

    // -------- 调节 ----------
    fun adjust(
        src: Bitmap,
        brightness: Float,
        contrast: Float,
        saturation: Float,
        beauty: Float,       // 磨皮强度（整体轻微模糊混合）
    ): Bitmap {
        // Starting from identity, postConcat applies saturation first and then contrast and
        // brightness.
        val cm = ColorMatrix()
        // 饱和度
        val sat = ColorMatrix(); sat.setSaturation((1f + saturation).coerceAtLeast(0f)); cm.postConcat(sat)
        // 对比度 + 亮度（合并一次）
        val cb = ColorMatrix(floatArrayOf(
            1f + contrast, 0f, 0f, 0f, brightness * 120f,
            0f, 1f + contrast, 0f, 0f, brightness * 120f,
            0f, 0f, 1f + contrast, 0f, brightness * 120f,
            0f, 0f, 0f, 1f, 0f,
        ))
        // Channels are scaled about zero rather than mid-gray, so contrast also brightens: with
        // contrast 0.1 and brightness 0.1, a value of 200 becomes 220+12 = 232 before clamping.
        cm.postConcat(cb)
        var out = applyMatrix(src, cm)
        // Beauty values up to 0.01 skip the blur pass; beauty 1 blends the blur at alpha 0.45.
        if (beauty > 0.01f) out = blendBlur(out, 0.45f * beauty)
        return out
    }

    // -------- 自动：根据平均亮度自适应 ----------
    fun autoEnhance(src: Bitmap): Bitmap {
        val luma = avgLuma(src)
        // For example, luma 0.3 gives +0.135 and luma 0.7 gives −0.08; between 0.45 and 0.5 the
        // brightness shift is slightly positive.
        val b = if (luma < 0.45f) (0.45f - luma) * 0.9f else (0.5f - luma) * 0.4f
        // Contrast, saturation and smoothing are fixed; only brightness adapts to the image.
        return adjust(src, b.coerceIn(-0.3f, 0.3f), 0.08f, 0.25f, 0.3f)
    }

    // -------- 自动白平衡：灰世界法 + 高亮中性锚点 + 肤色中性化，只做保守校正 ----------
    //   ① 只校正偏暖：(R 均值 − B 均值)/R 均值 ≥ 6% 才算偏色，否则不做全局校正；
    //   ② 高亮近中性像素（平均亮度 > 190 且通道差 < 40）占比超过 1% 时，以其均值作白点，
    //      否则以全图均值作白点；
    //   ③ 增益 = 0.6 × 白点增益 + 0.4 × 灰世界增益，按偏色程度缩放，强度封顶 0.55；
    //   ④ 肤色中性化：半分辨率 YCbCr 皮肤探测，对明显偏红的皮肤像素轻拉红、微提蓝。
    // 无需校正时返回原图。
    fun autoWhiteBalance(src: Bitmap): Bitmap {
        var out = src
        var applied = false

        // 宽 96 的缩略图统计全图均值
        val sw = 96; val sh = (src.height * sw / src.width).coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(src, sw, sh, true)
        val px = IntArray(sw * sh)
        small.getPixels(px, 0, sw, 0, 0, sw, sh)
        small.recycle()

        var sr = 0L; var sg = 0L; var sb = 0L
        var wr = 0L; var wg = 0L; var wb = 0L; var wc = 0   // 高亮近中性像素均值（白点锚用）
        for (c in px) {
            val r = c shr 16 and 0xFF
            val g = c shr 8 and 0xFF
            val b = c and 0xFF
            sr += r; sg += g; sb += b
            val lumaHi = (r + g + b) / 3f
            val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
            if (lumaHi > 190 && (mx - mn) < 40) { wr += r; wg += g; wb += b; wc++ }
        }
        val total = px.size

        // rbSkew = R−B 均值相对 R 均值的比例：越大画面越偏暖，中性化强度越重。
        val gr = sr.toFloat() / total; val gg = sg.toFloat() / total; val gb = sb.toFloat() / total
        // Dividing by at least 1 keeps near-black images from producing a huge skew.
        val rbSkew = (gr - gb) / maxOf(gr, 1f)
        if (rbSkew >= 0.06f) {   // 仅校正「偏暖」（gr>gb）
            // 强度随偏色线性加重，封顶 0.55
            val wbStrength = minOf(0.55f, (rbSkew - 0.06f) * 1.4f)
            // 白点：高亮近中性像素足够多时用其均值，否则用全图均值
            val whitePoint = if (wc > total * 0.01f) {
                floatArrayOf(wr.toFloat() / wc, wg.toFloat() / wc, wb.toFloat() / wc)
            } else floatArrayOf(gr, gg, gb)
            val xmax = maxOf(whitePoint[0], whitePoint[1], whitePoint[2])
            // These gains raise the weaker channels to match the strongest: a white point of
            // (220,200,180) gives (1, 1.1, 1.22).
            val whiteGain = floatArrayOf(xmax / whitePoint[0], xmax / whitePoint[1], xmax / whitePoint[2])
            val gm = (gr + gg + gb) / 3f                          // 全图均值：灰世界
            val grayGain = floatArrayOf(gm / gr, gm / gg, gm / gb)
            // At strength 0 every gain is 1; otherwise the blended gain moves from 1 in proportion
            // to strength.
            val gain = FloatArray(3) { i -> 1f + (0.6f * whiteGain[i] + 0.4f * grayGain[i] - 1f) * wbStrength }
            val cm = ColorMatrix(floatArrayOf(
                gain[0], 0f, 0f, 0f, 0f,
                0f, gain[1], 0f, 0f, 0f,
                0f, 0f, gain[2], 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            ))
            // out is still src at this point, so applyMatrix writes a new bitmap and leaves src
            // untouched.
            out = applyMatrix(out, cm)
            applied = true
        }

        // ④ 肤色中性化：半分辨率逐像素算 Y/Cr/Cb，皮肤像素 Cr∈[128,180]、Cb∈[78,130]、
        //    Y∈[60,225] 且 r>b；r−b 超过 45 起渐强、105 及以上满强度（轻红不动）。
        //    皮肤像素 R 减最多 22、B 加最多 16。
        val hw = (src.width / 2).coerceAtLeast(1); val hh = (src.height / 2).coerceAtLeast(1)
        // Skin detection reads out, so it sees the image after any global correction.
        val half = Bitmap.createScaledBitmap(out, hw, hh, true)
        val hpx = IntArray(hw * hh)
        half.getPixels(hpx, 0, hw, 0, 0, hw, hh)
        half.recycle()
        // 逐像素皮肤探测 → strength∈[0,1]（0=非皮肤）
        var skinCnt = 0; var skinRbSum = 0L
        val skinStrength = FloatArray(hpx.size)
        for (si in hpx.indices) {
            val c = hpx[si]; val sr2 = c shr 16 and 0xFF; val sg2 = c shr 8 and 0xFF; val sb2 = c and 0xFF
            val sl = (sr2 * 77 + sg2 * 150 + sb2 * 29) shr 8          // Y≈(0.30R+0.59G+0.11B)
            // Cr and Cb are computed in fixed point with divisor 256 and offset by 128.
            val scrV = ((sr2 * 128 - sg2 * 107 - sb2 * 21) shr 8) + 128
            val scbV = ((sr2 * -44 - sg2 * 87 + sb2 * 131) shr 8) + 128
            if (scrV in 128..180 && scbV in 78..130 && sl in 60..225 && sr2 > sb2) {
                val rbS = sr2 - sb2
                if (rbS > 45) {
                    // For example, r−b of 75 gives strength 0.5, and 105 or more gives 1.
                    skinStrength[si] = ((rbS - 45) / 60f).coerceAtMost(1f)
                    skinCnt++; skinRbSum += rbS
                }
            }
        }
        // For example, a 500×375 half image needs more than 937 skin pixels.
        if (skinCnt > hw * hh * 0.005f) {   // 皮肤像素超过 0.5%（相对半分辨率图）才动
            val psw = out.width; val psh = out.height
            val fixed = Bitmap.createBitmap(psw, psh, out.config ?: Bitmap.Config.ARGB_8888)
            val pixels = IntArray(psw * psh)
            out.getPixels(pixels, 0, psw, 0, 0, psw, psh)
            var idx = 0
            for (py in 0 until psh) {
                // Each full-resolution pixel reads the half-resolution mask at (x/2, y/2); the
                // clamp keeps an odd last row or column inside the mask.
                val hy = (py / 2).coerceAtMost(hh - 1)
                for (px2 in 0 until psw) {
                    val hx = (px2 / 2).coerceAtMost(hw - 1)
                    val s = skinStrength[hy * hw + hx]
                    if (s > 0f) {
                        val c = pixels[idx]
                        val r2 = c shr 16 and 0xFF; val b2 = c and 0xFF
                        // The mask 0xFF00FF00 keeps alpha and green while red and blue are
                        // replaced.
                        pixels[idx] = (c and 0xFF00FF00.toInt()) or
                            ((r2 - 22f * s).toInt().coerceIn(0, 255) shl 16) or
                            ((b2 + 16f * s).toInt().coerceIn(0, 255))
                    }
                    idx++
                }
            }
            fixed.setPixels(pixels, 0, psw, 0, 0, psw, psh)
            // Only the intermediate bitmap from the matrix step is recycled, never src.
            if (out != src) out.recycle()
            out = fixed
            applied = true
        }

        // When neither step applied, the caller gets src back unchanged.
        return if (applied) out else src
    }

    // -------- 滤镜 ----------
    fun filter(src: Bitmap, name: String): Bitmap {
        // name is compared with L10n.t of each label; a name that matches none gets the identity
        // matrix, which still produces a new copy.
        val cm = when (name) {
            L10n.t("清新") -> ColorMatrix().apply { setSaturation(1.35f); postConcat(brightnessContrast(0.06f, 0.05f)) }
            L10n.t("胶片") -> ColorMatrix().apply { setSaturation(0.9f); postConcat(brightnessContrast(-0.02f, 0.18f)); postConcat(warm(0.1f)) }
            L10n.t("暖阳") -> ColorMatrix().apply { setSaturation(1.15f); postConcat(warm(0.18f)) }
            L10n.t("黑白") -> ColorMatrix().apply { setSaturation(0f); postConcat(brightnessContrast(0.02f, 0.1f)) }
            L10n.t("复古") -> ColorMatrix().apply { setSaturation(0.85f); postConcat(sepia()) }
            else -> ColorMatrix() // 原图
        }
        return applyMatrix(src, cm)
    }

    // -------- 裁切（按比例居中裁切）----------
    fun crop(src: Bitmap, ratio: String): Bitmap {
        // ratio: "宽:高" 或 "free"
        if (ratio == "free") return src
        // The ratio is parsed as two numbers around the colon, such as "4:3".
        val (rw, rh) = ratio.split(":").let { it[0].toFloat() to it[1].toFloat() }
        val target = rw / rh
        val srcRatio = src.width.toFloat() / src.height
        // For example, 4000×3000 at 1:1 has srcRatio 1.33 > 1, giving a 3000×3000 crop at x=500.
        val (cw, ch) = if (srcRatio > target) {
            // 原图更宽，按高裁
            val w = (src.height * target).roundToInt(); w to src.height
        } else {
            val h = (src.width / target).roundToInt(); src.width to h
        }
        val x = (src.width - cw) / 2
        val y = (src.height - ch) / 2
        return Bitmap.createBitmap(src, x, y, cw, ch)
    }

    // 相机取景裁边：四边各去 6%；若给了 screenAspect(取景框长宽比 w/h)，
    // 先按取景框比例居中裁掉溢出部分，使保存画面与取景框一致。
    fun cropViewfinder(src: Bitmap, screenAspect: Float = 0f): Bitmap {
        // Trimming 6% from each side keeps 88% of each dimension.
        val m = 0.06f
        var left = 0; var top = 0
        var w = src.width; var h = src.height
        if (screenAspect > 0f) {
            val streamAspect = src.width.toFloat() / src.height
            if (screenAspect < streamAspect) {
                // 取景框比流窄 → 保留满高,居中裁掉超宽部分
                val visW = (src.height * screenAspect).toInt()
                left = (src.width - visW) / 2
                w = visW
            } else {
                // 取景框比流宽 → 保留满宽,居中裁掉超高部分
                val visH = (src.width / screenAspect).toInt()
                top = (src.height - visH) / 2
                h = visH
            }
        }
        val x = left + (w * m).toInt()
        val y = top + (h * m).toInt()
        // For example, a visible width of 1500 gives a 90-pixel offset and a 1320-pixel crop
        // width.
        val cw = (w * (1f - 2f * m)).toInt().coerceAtLeast(1)
        val ch = (h * (1f - 2f * m)).toInt().coerceAtLeast(1)
        // If the rectangle would leave the source, the source is returned uncropped.
        if (x < 0 || y < 0 || x + cw > src.width || y + ch > src.height) return src
        return Bitmap.createBitmap(src, x, y, cw, ch)
    }

    // -------- 内部工具 ----------
    private fun applyMatrix(src: Bitmap, cm: ColorMatrix): Bitmap {
        // When src.config is null, the output falls back to ARGB_8888.
        val out = Bitmap.createBitmap(src.width, src.height, src.config ?: Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(out)
        // The color filter applies the matrix to every pixel as it is drawn.
        val p = Paint().apply { colorFilter = ColorMatrixColorFilter(cm) }
        canvas.drawBitmap(src, 0f, 0f, p)
        return out
    }

    /**
     * This is the same brightness and contrast form as in adjust, with offset b·120 and gain 1+c.
     */
    private fun brightnessContrast(b: Float, c: Float) = ColorMatrix(floatArrayOf(
        1f + c, 0f, 0f, 0f, b * 120f,
        0f, 1f + c, 0f, 0f, b * 120f,
        0f, 0f, 1f + c, 0f, b * 120f,
        0f, 0f, 0f, 1f, 0f,
    ))

    /**
     * For example, amount 0.1 adds 4 to red, scales blue by 0.9 and then subtracts 4.
     */
    private fun warm(amount: Float) = ColorMatrix(floatArrayOf(
        1f, 0f, 0f, 0f, amount * 40f,
        0f, 1f, 0f, 0f, 0f,
        0f, 0f, 1f - amount, 0f, -amount * 40f,
        0f, 0f, 0f, 1f, 0f,
    ))

    /**
     * Each output channel mixes all three inputs, which gives a brown-tinted tone.
     */
    private fun sepia() = ColorMatrix(floatArrayOf(
        0.393f, 0.769f, 0.189f, 0f, 0f,
        0.349f, 0.686f, 0.168f, 0f, 0f,
        0.272f, 0.534f, 0.131f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    ))

    // 轻量"磨皮"：缩小再放大的模糊图按 alpha 叠加到原图上
    private fun blendBlur(src: Bitmap, alpha: Float): Bitmap {
        // Shrinking to a quarter size and then scaling back up with filtering produces the blur.
        val small = Bitmap.createScaledBitmap(src, (src.width / 4).coerceAtLeast(1), (src.height / 4).coerceAtLeast(1), true)
        val blurred = Bitmap.createScaledBitmap(small, src.width, src.height, true)
        val out = Bitmap.createBitmap(src.width, src.height, src.config ?: Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(out)
        c.drawBitmap(src, 0f, 0f, Paint().apply { this.alpha = 255 })
        // The blur is drawn over the opaque source at the given alpha; for example, alpha 0.45
        // becomes 115.
        c.drawBitmap(blurred, 0f, 0f, Paint().apply { this.alpha = (255 * alpha).roundToInt().coerceIn(0, 255) })
        return out
    }

    private fun avgLuma(bmp: Bitmap): Float {
        var sum = 0L
        // The image is sampled at a fixed 64×64, or 4096 pixels, regardless of aspect ratio.
        val s = Bitmap.createScaledBitmap(bmp, 64, 64, true)
        for (x in 0 until s.width) for (y in 0 until s.height) {
            val px = s.getPixel(x, y)
            // The weights sum to 1000, so each term stays within 0..255.
            sum += ((px shr 16 and 0xFF) * 299 + (px shr 8 and 0xFF) * 587 + (px and 0xFF) * 114) / 1000
        }
        // The result is normalized to 0..1, to match the thresholds in autoEnhance.
        return (sum.toFloat() / (s.width * s.height)) / 255f
    }
}
