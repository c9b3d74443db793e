/*
 * Builds one rule-based Suggestion from an AdvisorContext by appending hints in fixed priority
 * order: pose gap, tilt, lighting, then shake. If no check fires, an encouraging line is used, and
 * only the first three hints are joined.
 */
package com.galnebex.app

/**
 * 规则版建议：按对齐度、倾斜、亮度、抖动拼出自然语言建议，最多取三条。
 */
object RuleVlmAdvisor : VlmAdvisor {
    override fun advise(ctx: AdvisorContext): Suggestion {
        val parts = ArrayList<String>()
        // ① 与当前参考姿势的差距
        if (ctx.poseName.isNotEmpty()) {
            if (ctx.alignment < 0.70f) {
                parts.add("对照虚影，把「${ctx.poseName}」摆到位，特别是肩线和重心")
            }
            if (ctx.poseCmd.isNotEmpty()) parts.add("记住：" + ctx.poseCmd)
        }
        // ② 倾斜
        if (kotlin.math.abs(ctx.tiltDeg) > 5f) {
            parts.add("手机端平一点（现在偏${if (ctx.tiltDeg > 0) "右" else L10n.t("左")}约 ${kotlin.math.abs(ctx.tiltDeg).toInt()}°），地平线会更稳")
        }
        // ③ 光线
        if (ctx.brightness01 < 0.28f) {
            parts.add(L10n.t("再靠近窗边两步，脸会更亮、更出片"))
        } else if (ctx.brightness01 > 0.85f) {
            parts.add(L10n.t("避开直射光，退到阴影里，皮肤会更柔和"))
        }
        // ④ 稳定
        if (ctx.shake > 0.06f) parts.add(L10n.t("手再稳一点，肘部贴紧身体借力"))
        // ⑤ 鼓励
        if (parts.isEmpty()) parts.add(L10n.t("这个角度和光线都不错，直接按快门就好"))
        // Only the first three hints survive, in the order they were added, so shake or lighting
        // hints are dropped first when pose and tilt already fill the slots.
        return Suggestion(parts.take(3).joinToString("；") + "。", "rule")
    }
}
