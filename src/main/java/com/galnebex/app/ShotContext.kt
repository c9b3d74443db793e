package com.galnebex.app

import java.io.Serializable

// 拍摄时的现场上下文:当时的身份选择 + 拍前测量快照,只持有不解读。
data class ShotContext(
    // —— 当时身份选择 ——
    val posture: String = "",
    val backdrop: String = "",
    val scene: String = "",
    val poseId: String = "",       // 当时选用的姿势 ID(可空串)
    val poseTitle: String = "",    // 当时选用的姿势名(可空串)
    val poseTip: String = "",      // 当时选用的出片技巧(可空串)
    // —— FrameSignals 客观测量快照 ——
    val preBrightness: Float = 0.5f, // 亮度
    val preDarkRatio: Float = 0f,    // 暗部比例
    val preBlowRatio: Float = 0f,    // 过曝比例
    val preBlurVar: Float = 60f,     // 清晰度
    val preSaturation: Float = 0f,   // 饱和度
    val preTiltDeg: Float = 0f,      // 水平倾斜角 deg
    val preShake: Float = 0f,        // 抖动
    val preAlignment: Float = 0f,    // 人体对齐
    val preBacklit: Boolean = false, // 逆光
    val preSubjectRatio: Float = 0f, // 主体占比
    val preInstruction: String = "",
    val capturedAt: Long = 0L,
) : Serializable {
    /**
     * Pinned so older serialized streams still load after a field is added; such a field then
     * reads as 0, false or an empty reference, not its Kotlin default.
     */
    companion object { private const val serialVersionUID = 1L }
}
