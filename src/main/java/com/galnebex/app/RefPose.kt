package com.galnebex.app

/** 参考姿势：关键点 + 元信息(姿态/机位/风格等) */
data class RefPose(
    val id: String,
    val name: String,          // 姿势名称
    val scene: String,         // 所属场景
    val bodyPart: String,      // 身体范围
    val angle: String,         // 机位角度
    val facing: String,        // 朝向
    val style: String,         // 风格
    val difficulty: String,    // 难度
    val tags: List<String>,
    val instruction: String,   // 怎么摆
    val kp: Map<String, Keypoint> // 关键点
)
