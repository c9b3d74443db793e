/*
 * Scores a photo and turns the score into review text and auto-fix settings. measure scales the
 * bitmap to 96×96 and reads its ARGB pixels. measurePixels reduces them to a Measures record of
 * raw statistics and five 0-100 subscores, which absoluteScore combines with fixed weights.
 * analyze turns that record into a grade, up to three findings and an AutoFix. The object holds no
 * mutable state, so the same pixels always give the same result. shotIdeas is a separate lookup
 * from a scene label to shooting tips.
 */
package com.galnebex.app

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

object PhotoReview {

    // 固定综合分权重（各维 0-100 分 × 权重 → 稳定总分，分档不跳）
    private const val W_EXPO = 0.28f      // 曝光+高光（曝光分内部已含高光裁剪罚）
    private const val W_SHARP = 0.26f     // 清晰+运动
    private const val W_CONTRAST = 0.16f
    private const val W_COMP = 0.18f
    /**
     * The five weights sum to 1.0, so five subscores of 100 give exactly 100 and the weighted sum
     * never needs the clamp above 100.
     */
    private const val W_COLOR = 0.12f

    /** 点评用的缩放边长（绝对分用同一分辨率打分）*/
    private const val SAMPLE = 96

    /**
     * 单帧绝对评分：确定性纯函数，同一组指标总得同分。
     */
    fun absoluteScore(m: Measures): Int = weightedScore(
        m.expoScore, m.sharpScore, m.contrastScore, m.compScore, m.colorScore
    )

    /**
     * The bitmap is reduced to metrics first, so any source size is accepted.
     */
    fun analyze(src: Bitmap): ReviewResult = analyze(measure(src))

    /** 基于已算好的指标出文案 + 动作（绝对分 + 最多三条建议）*/
    fun analyze(m: Measures): ReviewResult {
        val score = absoluteScore(m)   // 固定指标 × 固定权重 → 总分稳定、横比不飘
        // Tiers are checked from the top down; for example, 72 is the second tier and 57 falls to
        // the last.
        val grade = when {
            score >= 85 -> L10n.t("很出片 ✨")
            score >= 72 -> L10n.t("不错 👍")
            score >= 58 -> L10n.t("还可以")
            else -> L10n.t("再调调")
        }

        val findings = mutableListOf<Finding>()
        // This tests raw blurVar, not sharpScore; 260 corresponds to a sharpBase of about 28.9.
        if (m.blurVar < 260f) findings += Finding(
            L10n.t("清晰度"), L10n.t("画面有点糊"),
            L10n.t("细节锐利时，眼睛会先落在主体上；糊片会让整张照片显得「没对上焦」。"),
            L10n.t("下次两臂夹紧身体或靠墙，轻点屏幕对焦主体再按快门")
        )
        // Only one exposure finding is added; if a frame is both dark (mean < 0.32) and clipped
        // (blowRatio > 0.16), the dark branch wins.
        when {
            m.mean < 0.32f || m.darkRatio > 0.42f -> findings += Finding(
                L10n.t("曝光"), L10n.t("整体偏暗"),
                L10n.t("暗部一多，主体就淹没在背景里；提亮中间调能让层次和肤色回来。"),
                L10n.t("靠近窗户/开灯，或点一下主体让测光对准脸")
            )
            m.blowRatio > 0.16f || m.mean > 0.80f -> findings += Finding(
                L10n.t("曝光"), L10n.t("有点过曝"),
                L10n.t("高光溢出后那块区域就再也找不回细节（死白），看着会「发飘」。"),
                L10n.t("避开直射光，退到阴影里或减一点曝光")
            )
        }
        if (m.backlit) findings += Finding(
            L10n.t("光线"), L10n.t("疑似逆光"),
            L10n.t("光源在主体背后时，脸会变剪影；侧光/顺光才能勾出轮廓和质感。"),
            L10n.t("转个方向让光从侧后方来，或给主体补个光")
        )
        if (m.contrast < 0.11f) findings += Finding(
            L10n.t("层次"), L10n.t("画面发灰"),
            L10n.t("对比度低时黑白都不够分明，照片像蒙了层雾；适度拉开明暗立刻通透。"),
            L10n.t("找有明暗对比的背景，或用一键美化补对比")
        )
        // Fires only when the subject centroid is neither within 0.09 of a third line nor within
        // 0.16 of the centre.
        if (!m.nearThird && m.offCenter > 0.16f) findings += Finding(
            L10n.t("构图"), L10n.t("主体略偏"),
            L10n.t("把主体放在三分线交叉点附近，画面会更有呼吸感、视线有落点，比死居中耐看。"),
            L10n.t("开网格，把主体挪到三分线交点再拍")
        )
        if (m.saturation < 0.10f) findings += Finding(
            L10n.t("色彩"), L10n.t("颜色偏淡"),
            L10n.t("适度的饱和度能让主体从背景里「跳」出来，尤其美食和风景。"),
            L10n.t("找色彩更鲜明的背景，或一键美化补饱和")
        )

        // Uses the same 72 cutoff as the second grade tier.
        val headline = if (score >= 72) L10n.t("整体不错，下面是可以更精修的点：")
            else L10n.t("问题不大，照着下面几条调一下就好：")
        // Added as a fallback, so the returned findings list is never empty.
        if (findings.isEmpty()) findings += Finding(
            L10n.t("整体"),
            L10n.t("这张没什么大毛病"),
            L10n.t("曝光、清晰、构图都到位时，照片自然就「好看」——保持这个手感。"),
            L10n.t("可以直接保存，也可以试试不同滤镜玩风格")
        )

        // ── 一键美化参数：按各维指标微调 ──
        val high = score >= 72
        // Each slider moves away from 50 in proportion to how far the metric is from a target. For
        // mean 0.32: (0.20·90+50) = 68, which is the upper bound. For mean 0.52 the result is 50.
        val bright = ((0.52f - m.mean) * 90f + 50f).toInt().coerceIn(38, 68)
        // Contrast and saturation are clamped at 50 from below, so these sliders only ever add.
        // For example, contrast 0.05 gives 0.15·120+50 = 68.
        val contrast = ((0.20f - m.contrast) * 120f + 50f).toInt().coerceIn(50, 68)
        val sat = ((0.22f - m.saturation) * 90f + 50f).toInt().coerceIn(50, 72)
        val smooth = if (high) 14 else 26
        val filter = L10n.t("清新")
        // The flag is true whenever the score is below 85 or any of mean, contrast or saturation
        // is under its own threshold.
        val fix = AutoFix(
            bright,
            contrast,
            sat,
            smooth,
            filter,
            score < 85 || m.mean < 0.35f || m.contrast < 0.13f || m.saturation < 0.12f,
            "已按点评：" + filter + "滤镜 + 亮度/对比/饱和微调 + 轻度磨皮"
        )
        // take(3) keeps insertion order, so colour and composition findings are the first to be
        // dropped when more than three apply.
        return ReviewResult(score, grade, headline, findings.take(3), fix, m)
    }

    /** Bitmap → 指标。复用分区锐度 + 以中心为权重的测光 */
    fun measure(src: Bitmap): Measures {
        // Both axes are forced to 96, so aspect ratio is not kept. Every source is measured at the
        // same resolution, which keeps the absolute thresholds comparable.
        val bmp = Bitmap.createScaledBitmap(src, SAMPLE, SAMPLE, true)
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        return measurePixels(px, w, h)
    }

    /** 像素主路径（原始 IntArray）*/
    private fun measurePixels(px: IntArray, w: Int, h: Int): Measures {
        val n = w * h
        // An empty or short array yields neutral metrics whose subscores of 50 weight to a total
        // of exactly 50.
        if (n <= 0 || px.size < n) return Measures(
            0.5f, 0f, 0f, 0f, 0f, 0f, 0f, false, 0f, false, 50f, 50f, 50f, 50f, 50f
        )
        val lum = FloatArray(n)
        var sum = 0f; var dark = 0; var blow = 0; var satSum = 0f
        for (i in 0 until n) {
            val c = px[i]
            val r = ((c shr 16) and 0xFF) / 255f
            val g = ((c shr 8) and 0xFF) / 255f
            val b = (c and 0xFF) / 255f
            // Rec.601 luma on a 0-1 scale. The dark (< 0.18) and blown (> 0.94) counts feed only
            // the findings; exposureScore uses its own 0-255 cutoffs.
            val l = 0.299f * r + 0.587f * g + 0.114f * b
            lum[i] = l; sum += l
            if (l < 0.18f) dark++
            if (l > 0.94f) blow++
            satSum += maxOf(r, g, b) - minOf(r, g, b)
        }
        val mean = sum / n
        val darkR = dark.toFloat() / n; val blowR = blow.toFloat() / n
        val sat = satSum / n
        var varSum = 0f
        for (l in lum) { val d = l - mean; varSum += d * d }
        // Contrast is the standard deviation of luminance.
        val contrast = sqrt(varSum / n)
        val blurVar = partitionSharpness(px, w, h)
        // A blurVar of 900 maps to 100, and 450 maps to 50.
        val sharpBase = (blurVar / 900f * 100f).coerceIn(0f, 100f)
        // Motion scales sharpness by a factor between 0.55 and 1, so a motion score of 0 keeps 55%
        // of sharpBase.
        val sharpScore = sharpBase * (0.55f + 0.45f * (motionScore(px, w, h) / 100f))
        val expoScore = exposureScore(px, w, h)
        val contrastScore = (contrast / 0.26f * 100f).coerceIn(0f, 100f)
        val colorScore = (sat / 0.28f * 100f).coerceIn(0f, 100f)
        // 中心 vs 边缘亮度（逆光检测）
        var centerSum = 0f; var centerN = 0; var edgeSum = 0f; var edgeN = 0
        for (y in 0 until h) for (x in 0 until w) {
            // The strict bounds make the centre 25..71 on a 96-pixel axis, which is 47 columns and
            // 47 rows.
            val isCenter = x > w / 4 && x < w * 3 / 4 && y > h / 4 && y < h * 3 / 4
            if (isCenter) { centerSum += lum[y * w + x]; centerN++ } else { edgeSum += lum[y * w + x]; edgeN++ }
        }
        // Falls back to the global mean for images too small to have a centre or edge region.
        val centerMean = if (centerN > 0) centerSum / centerN else mean
        val edgeMean = if (edgeN > 0) edgeSum / edgeN else mean
        val backlitGap = edgeMean - centerMean
        // Backlight needs edges more than 0.16 brighter than the centre, and the whole frame must
        // stay under 0.62.
        val backlit = backlitGap > 0.16f && mean < 0.62f
        // 显著度质心 → 构图
        var gx = 0f; var gy = 0f; var gw = 0f
        for (y in 0 until h) for (x in 0 until w) {
            // The 0.15 floor keeps every weight positive, so gw > 0 for any non-empty image. A
            // flat image therefore gets a centroid near the middle, for example 47.5/96 ≈ 0.495.
            val dev = abs(lum[y * w + x] - mean); val wgt = dev + 0.15f
            gx += x * wgt; gy += y * wgt; gw += wgt
        }
        val cx = if (gw > 0f) gx / gw / w else 0.5f
        val cy = if (gw > 0f) gy / gw / h else 0.5f
        val offCenter = sqrt((cx - .5f) * (cx - .5f) + (cy - .5f) * (cy - .5f))
        // One axis near a third line is enough to count.
        val nearThird = minOf(
            abs(cx - 1f / 3f), abs(cx - 2f / 3f), abs(cy - 1f / 3f), abs(cy - 2f / 3f)
        ) < 0.09f
        // For example, offCenter 0.2 gives 100-32 = 68. A centroid near a third line gets 92, and
        // a perfectly centred one is capped at 96.
        val compScore = (if (nearThird) 92f else 100f - offCenter * 160f).coerceIn(30f, 96f)
        return Measures(mean, darkR, blowR, sat, contrast, blurVar,
            backlitGap, backlit, offCenter, nearThird, expoScore, sharpScore, contrastScore, compScore, colorScore)
    }

    /**
     * 画面 3×3 分区 Laplacian 方差，去掉最低的一格后取平均 → 总体清晰度。
     */
    internal fun partitionSharpness(px: IntArray, w: Int, h: Int): Float {
        if (w < 3 || h < 3) return 0f
        val grid = 3
        // Cells are 32×32 at 96 pixels; the last row and column of cells absorb any remainder.
        val cw = w / grid; val ch = h / grid
        var sumVar = 0.0; var minVar = Double.MAX_VALUE; var cells = 0
        for (gy in 0 until grid) {
            val y0 = gy * ch; val y1 = if (gy == grid - 1) h else y0 + ch
            for (gx in 0 until grid) {
                val x0 = gx * cw; val x1 = if (gx == grid - 1) w else x0 + cw
                var s = 0.0; var s2 = 0.0; var cnt = 0
                for (y in y0 until y1) for (x in x0 until x1) {
                    // Border pixels are skipped because the 4-neighbour Laplacian needs all four
                    // neighbours.
                    if (x <= 0 || x >= w - 1 || y <= 0 || y >= h - 1) continue
                    val i = y * w + x
                    val a = abs((luma255(px[i]) * 4.0
                        - luma255(px[i - w]) - luma255(px[i + w])
                        - luma255(px[i - 1]) - luma255(px[i + 1])))
                    s += a; s2 += a * a; cnt++
                }
                if (cnt > 0) {
                    val mean = s / cnt
                    // Variance of |Laplacian| within the cell; max(0) absorbs a slightly negative
                    // result from rounding.
                    val v = max(0.0, s2 / cnt - mean * mean)
                    sumVar += v; if (v < minVar) minVar = v; cells++
                }
            }
        }
        // The weakest cell is removed and the rest averaged, so one flat region does not pull the
        // whole frame down.
        if (cells <= 1) return 0f
        return ((sumVar - minVar) / (cells - 1)).toFloat()
    }

    /** 0–255 亮度（锐度用）*/
    private fun luma255(c: Int): Float {
        val r = ((c shr 16) and 0xFF).toFloat()
        val g = ((c shr 8) and 0xFF).toFloat()
        val b = (c and 0xFF).toFloat()
        return 0.299f * r + 0.587f * g + 0.114f * b
    }

    /** 加权总分（固定权重）*/
    private fun weightedScore(e: Float, s: Float, c: Float, cm: Float, col: Float): Int =
        (W_EXPO * e + W_SHARP * s + W_CONTRAST * c + W_COMP * cm + W_COLOR * col).toInt().coerceIn(0, 100)

    /** 清晰度绝对分（0-100），与 measure 同口径 */
    internal fun sharpnessScore(px: IntArray, w: Int, h: Int): Float =
        (partitionSharpness(px, w, h) / 900f * 100f).coerceIn(0f, 100f)

    /** 曝光绝对分（0-100）：中间调接近 0.52 给高分 − 暗部惩罚 − 高光裁剪罚 */
    internal fun exposureScore(px: IntArray, w: Int, h: Int): Float {
        var wsum = 0f; var wdark = 0f; var wblow = 0f; var wtot = 0f
        for (y in 0 until h) for (x in 0 until w) {
            val center = x > w / 4 && x < w * 3 / 4 && y > h / 4 && y < h * 3 / 4
            // Same centre box as the backlight test; centre pixels count double.
            val wgt = if (center) 2f else 1f
            val l = luma255(px[y * w + x])
            wsum += l * wgt
            // Cutoffs are on the 0-255 scale: below 10 counts as crushed and above 250 as clipped.
            if (l < 10f) wdark += wgt
            if (l > 250f) wblow += wgt
            wtot += wgt
        }
        if (wtot <= 0f) return 0f
        val mean01 = (wsum / wtot) / 255f
        val dark = wdark / wtot
        val blow = wblow / wtot
        return expoScore(mean01 = mean01, darkR = dark, blowR = blow)
    }

    private fun expoScore(mean01: Float, darkR: Float, blowR: Float): Float {
        // For example, mean 0.30 gives mid = 100-0.22·180 = 60.4. With a darkR of 0.1 the score
        // becomes 56.4.
        val mid = (100f - abs(mean01 - 0.52f) * 180f).coerceIn(0f, 100f)
        val lowPenalty = 40f * darkR
        val highPenalty = 60f * blowR
        return (mid - lowPenalty - highPenalty).coerceIn(0f, 100f)
    }

    /** 运动模糊粗估：梯度方向越一致分越低（0-100）*/
    internal fun motionScore(px: IntArray, w: Int, h: Int): Float {
        // Images too small to measure get no penalty.
        if (w < 3 || h < 3) return 100f
        var sumAx = 0.0; var sumAy = 0.0; var cnt = 0
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            val ax = abs(luma255(px[i + 1]) - luma255(px[i - 1])).toDouble()
            val ay = abs(luma255(px[i + w]) - luma255(px[i - w])).toDouble()
            // Weak gradients under 6 are ignored, so flat areas do not dilute the direction ratio.
            if (ax + ay < 6.0) continue
            sumAx += ax; sumAy += ay; cnt++
        }
        if (cnt == 0) return 100f
        val total = sumAx + sumAy
        if (total <= 0.0) return 100f
        // aniso is 0 when horizontal and vertical gradient totals match and 1 when all gradient
        // runs one way. The penalty starts above 0.3; for example, aniso 0.5 scores 64, and from
        // about 0.856 upward the score is 0.
        val aniso = abs(sumAx - sumAy) / total
        val anisoPenalty = max(0f, (aniso - 0.3f).toFloat() * 180f)
        return (100f - anisoPenalty).coerceIn(0f, 100f)
    }

    /** 像素主路径评分（确定性）*/
    internal fun scorePixels(px: IntArray, w: Int, h: Int): Int =
        absoluteScore(measurePixels(px, w, h))

    /**
     * 按场景给出拍摄建议（标签 → 说明）。
     */
    fun shotIdeas(sceneLabel: String): List<Pair<String, String>> = when {
        // Matching compares against L10n.t of each label, so sceneLabel must be translated the
        // same way. Any unmatched label gets the generic list at the end.
        sceneLabel == L10n.t("美食") -> listOf(
            L10n.t("主图") to L10n.t("俯拍整盘，占画面 2/3，侧光更显质感"),
            "45°" to L10n.t("斜 45° 拍质感，夹一筷子更有烟火气"),
            L10n.t("细节") to L10n.t("凑近拍食材纹理/汤汁，让人想尝一口")
        )
        sceneLabel == L10n.t("风景") -> listOf(
            L10n.t("主图") to L10n.t("地平线放下三分线，天空占上 2/3"),
            L10n.t("前景") to L10n.t("加一棵草/石头做前景，画面更有层次"),
            L10n.t("光影") to L10n.t("等光打在主体上再拍，早晚金光最佳")
        )
        sceneLabel == L10n.t("夜景") -> listOf(
            L10n.t("主图") to L10n.t("找光源做视觉锚点，手机靠墙稳住"),
            L10n.t("光轨") to L10n.t("退后两步带上灯串/车灯，氛围更足"),
            L10n.t("剪影") to L10n.t("让人站在亮处前，拍一张剪影")
        )
        sceneLabel == L10n.t("建筑") -> listOf(
            L10n.t("主图") to L10n.t("退后两步拍整栋，横平竖直别歪"),
            L10n.t("仰拍") to L10n.t("贴楼底正上方仰拍，屋顶冲出画面更震撼"),
            L10n.t("框景") to L10n.t("用门窗/廊柱做前景框住主体，增加纵深"),
            L10n.t("细节") to L10n.t("凑近拍墙面纹理、窗格线条，表现结构质感")
        )
        sceneLabel == L10n.t("动物") -> listOf(
            L10n.t("主图") to L10n.t("与宠物视线齐平，平等视角更亲近"),
            L10n.t("侧光") to L10n.t("让光从侧后方照，毛边发亮更有质感"),
            L10n.t("特写") to L10n.t("凑近拍眼神和表情，背景虚化突出主体"),
            L10n.t("俯拍") to L10n.t("从上方拍趴卧伸懒腰的萌态")
        )
        sceneLabel == L10n.t("花草") -> listOf(
            L10n.t("主图") to L10n.t("靠近一点，让花占画面 2/3"),
            L10n.t("侧光") to L10n.t("逆光/侧光透叶脉，背景虚化更出片"),
            L10n.t("低角度") to L10n.t("蹲下与花齐平，露珠和层次更明显"),
            L10n.t("留白") to L10n.t("花放三分线，另一侧留白更有呼吸感")
        )
        // Both of these labels share one list.
        sceneLabel == L10n.t("人像") || sceneLabel == L10n.t("自拍") -> listOf(
            L10n.t("主图") to L10n.t("半身定妆照，主体清晰、背景干净"),
            L10n.t("特写") to L10n.t("手机靠近拍脸部/手部，交代情绪与细节"),
            L10n.t("环境") to L10n.t("退后两步拍全身+背景，说明你在哪、在干嘛"),
            L10n.t("动态") to L10n.t("走一步或甩一下头发抓拍，捕捉自然瞬间")
        )
        else -> listOf(
            L10n.t("主图") to L10n.t("主体放三分线，背景干净不抢镜"),
            L10n.t("靠近") to L10n.t("向主体走近一点，让主角占画面 2/3"),
            L10n.t("换角度") to L10n.t("换个高低或左右角度，避开头顶正中"),
            L10n.t("光影") to L10n.t("留意光线方向，侧光比正面平光更有层次")
        )
    }
}
