package com.galnebex.app

import kotlin.math.abs

/**
 * 自动出片·质量闸门(纯逻辑,消费 FrameSignals)。
 *
 * 需【连续】N 帧同时满足 — 人体对齐达阈值 + 清晰(blurVar≥阈值) + 不抖(shake 低)
 * + 画面不歪 + 亮度正常 + 主体未被切。
 * 全满足时累计 streak,满 streak 返回 true;一旦任一不满足立刻清零。
 *
 * 触发后进入 cooldown,避免连发。
 * [enabled] 为 false 时恒 false。
 */
class ShotQualityGate {

    // 开关:默认开启。
    @Volatile var enabled: Boolean = true

    // 灵敏度偏置:>0 放宽 / <0 收紧对齐达标线。
    @Volatile var bias: Float = 0f

    private var lastFireAt = 0L
    private var streak = 0

    // 把候选计数归零。
    fun reset() { streak = 0 }

    // 取消:清零计数并重新开始冷却。
    fun cancel() { streak = 0; lastFireAt = System.currentTimeMillis() }

    fun feed(s: FrameSignals, alignment: Float, now: Long = System.currentTimeMillis()): Boolean {
        if (!enabled) { streak = 0; return false }
        // lastFireAt 0 means never fired, so early frames are not held back; cancel() sets it too,
        // starting a full 12 s cooldown.
        if (lastFireAt > 0 && now - lastFireAt < COOLDOWN_MS) { streak = 0; return false }
        if (!s.hasPerson) { streak = 0; return false }       // 无人像 → 清零

        // Bias counts in hundredths: bias 5 lowers 0.72 to 0.67. The clamp means bias above 17 or
        // below -13 changes nothing.
        val alignOk = alignment >= (MIN_ALIGN - bias * 0.01f).coerceIn(0.55f, 0.85f)
        val sharpOk = s.blurVar >= 42f && s.shake <= 0.45f && abs(s.tiltDeg) <= 10f
        val lightOk = s.brightness in 0.20f..0.88f
        val subjOk = !s.subjectCut
        val good = alignOk && sharpOk && lightOk && subjOk

        streak = if (good) streak + 1 else 0
        // Eight good frames in a row are needed; resetting streak makes the next shot need a fresh
        // run after the cooldown.
        if (streak >= REQUIRED_STREAK) {
            streak = 0
            lastFireAt = now
            return true
        }
        return false
    }

    // 是否接近触发(已攒够一半连续帧)
    fun isNearReady(): Boolean = streak >= REQUIRED_STREAK / 2

    companion object {
        private const val COOLDOWN_MS = 12_000L     // 触发后的冷却时间
        private const val MIN_ALIGN = 0.72f
        private const val REQUIRED_STREAK = 8
    }
}
