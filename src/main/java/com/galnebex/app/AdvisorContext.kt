package com.galnebex.app

/** 上下文：实时遥感 + 当前姿势单元名 + 形状指令。 */
data class AdvisorContext(
    val tiltDeg: Float,
    val brightness01: Float,
    val shake: Float,
    val alignment: Float,
    val poseName: String,
    val poseCmd: String,
    /** 所选姿势套的 id；默认为空 */
    val packId: String = ""
)
