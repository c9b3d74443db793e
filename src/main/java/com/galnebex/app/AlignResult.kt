package com.galnebex.app

/**
 * Bone indices in badBones and worstBone refer to the dst skeleton.
 */
data class AlignResult(
    val score: Float,                 // 对齐分，越高越对齐
    val jointErrors: List<Float>,     // 各关节归一化距离(对齐后空间)
    val boneErrors: List<Float>,      // 各骨段归一化中点距离
    val badBones: Set<Int>,           // dst 图上的结构性骨段索引(画叠加层)
    val worstBone: Int,               // 误差最大骨段(dst索引)
    val dynamicInstruction: String    // 细粒度动态指令(对准模式)
)
