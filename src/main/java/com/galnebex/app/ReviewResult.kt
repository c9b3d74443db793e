package com.galnebex.app

/** 评审结果。 */
data class ReviewResult(
    val score: Int,                 // 评分
    val grade: String,              // 等级
    val headline: String,           // 一句话结论
    val findings: List<Finding>,    // 发现的问题
    val autoFix: AutoFix,           // 调整建议
    val measures: Measures? = null, // 测量数据
)
