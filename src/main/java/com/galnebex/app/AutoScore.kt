/*
 * Scores a shot from 0 to 100 by mixing the clamped review score, how far each problem detected
 * before the shot was reduced in the post-adjustment measures, and a trend term comparing the
 * review score with a scene baseline. compute drives everything; achievement and gain are pure
 * helpers.
 */
package com.galnebex.app

/**
 * 客观自动评分：
 *
 *   总分 = 0.5×Q_abs（复用当前拍摄评分，绝对质量）
 *        + 0.3×Q_achieve（改善闭环：这次到底修复了哪些问题）
 *        + 0.2×Q_trend（趋势：只奖励同类场景下的进步）
 *
 * 全程客观像素统计 + pose 结果。
 */
object AutoScore {
    private const val DELTA_LIMIT = 15f   // 趋势分相对质量分的最大影响
    private const val MIN_SAMPLES = 5     // 同类偏好成立的最少历史样本

    fun compute(
        ctx: ShotContext,
        reviewScore: Int,     // 当前拍摄评分快照（只读）
        post: Measures,       // 应用调整后的再分析统计
        baseline: Float?,     // 场景基线均分，null = 样本不足
        sampleCount: Int
    ): ScoreBreakdown {
        val qAbs = reviewScore.toFloat().coerceIn(0f, 100f)
        val qAchieve = achievement(ctx, post)
        // The trend term needs at least MIN_SAMPLES samples and a non-null baseline, and is capped
        // at ±15 so history cannot swamp quality.
        val qDelta = if (sampleCount >= MIN_SAMPLES && baseline != null) {
            (qAbs - baseline).coerceIn(-DELTA_LIMIT, DELTA_LIMIT)
        } else 0f  // 样本不足：不给趋势分，仅按质量+改善

        // Trend contributes 0.2×(50+qDelta/2), so 10 points when neutral; e.g. qAbs 80, qAchieve
        // 70, qDelta 10 gives 40+21+11=72.
        val total = (0.5f * qAbs + 0.3f * qAchieve + 0.2f * (50f + qDelta / 2f))
            .coerceIn(0f, 100f)
        return ScoreBreakdown(qAbs, qAchieve, qDelta, total)
    }

    /** 改善闭环分：把"拍前问题"按改善比例折算。 */
    private fun achievement(ctx: ShotContext, post: Measures): Float {
        val gains = ArrayList<Float>()

        if (ctx.preBrightness < 0.22f)            // 偏暗：亮度应被抬起
            gains += gain(post.mean - ctx.preBrightness, 0.30f)
        if (ctx.preDarkRatio > 0.55f)             // 死黑：暗部占比应下降
            gains += gain(ctx.preDarkRatio - post.darkRatio, 0.35f)
        if (ctx.preBlowRatio > 0.30f || ctx.preBrightness > 0.86f)  // 过曝：死白应下降
            gains += gain(ctx.preBlowRatio - post.blowRatio, 0.25f)
        if (ctx.preBlurVar < 45f)                 // 模糊：清晰度应上升
            gains += gain((post.blurVar / 255f).coerceIn(0f, 1f) - ctx.preBlurVar / 255f, 0.25f)
        if (kotlin.math.abs(ctx.preTiltDeg) > 8f) // 倾斜：构图分应上升
            gains += ((post.compScore - 60f) / 40f).coerceIn(0f, 1f)
        if (ctx.preShake > 0.5f)                  // 抖动：清晰度分应上升
            gains += ((post.sharpScore - 50f) / 50f).coerceIn(0f, 1f)
        if (ctx.preBacklit)                       // 逆光：目标已达标即满分，未达标扣减
            // A gap at or below 0.06 earns 1, and a gap of 0.26 or more earns 0.
            gains += (1f - ((post.backlitGap - 0.06f) / 0.20f)).coerceIn(0f, 1f)

        if (gains.isEmpty()) return 70f           // 原本没问题：保持即可
        // Each gain lies in 0–1, so the mean over all triggered problems scales to 0–100.
        return (gains.sum() / gains.size * 100f).coerceIn(0f, 100f)
    }

    /** 单项改善率：(改善量)/(目标改善量)，0~1。 */
    private fun gain(improvement: Float, target: Float): Float =
        (improvement / target).coerceIn(0f, 1f)
}
