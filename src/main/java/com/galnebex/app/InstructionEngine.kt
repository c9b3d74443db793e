/*
 * Builds the on-screen advice list from phone tilt, brightness, shake and alignment, checking them
 * in a fixed order and adding only the messages whose thresholds are crossed.
 */
package com.galnebex.app

/**
 * Turns live camera signals into an ordered list of instructions.
 * `poseTip` is always appended last.
 */
object InstructionEngine {
    fun advise(
        tiltDeg: Float,
        brightness: Float,
        shake: Float,
        alignment: Float,
        poseTip: String,
        align: AlignResult? = null,
    ): List<String> {
        val out = mutableListOf<String>()
        val a = kotlin.math.abs(tiltDeg)
        if (a > 8f) {
            // The sign of the tilt chooses the message, and the degrees shown are truncated, so
            // 12.7 shows as 12.
            out += if (tiltDeg > 0) "手机左倾约 ${a.toInt()}°，摆正一点" else "手机右倾约 ${a.toInt()}°，摆正一点"
        }
        if (brightness < 0.25f) out += L10n.t("光线偏暗，靠近窗户或开灯")
        else if (brightness > 0.82f) out += L10n.t("有点过曝，避开直射光或找阴影")
        if (shake > 0.5f) out += L10n.t("手有点抖，两臂夹紧身体或靠墙")

        // The outline-matching advice is given only when no AlignResult is passed; beyond this
        // null check, align is not read.
        if (align == null) {
            when {
                alignment > 0.8f -> out += L10n.t("姿势很准，准备拍！")
                alignment > 0.5f -> out += L10n.t("往白色轮廓再对齐一点")
                else -> out += L10n.t("照着白色轮廓摆好姿势")
            }
        }

        out += poseTip
        return out
    }
}
