package com.galnebex.app

/** 识别命中结果 */
data class SceneHit(
    val scene: Scene,
    val source: String,
    val topLabel: String,
    val confidence: Float,
    val reason: String
)
