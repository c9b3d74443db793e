package com.galnebex.app

/** 自动修图结果（微调 + 滤镜 + 原因） */
data class AutoFix(
    val bright: Int,
    val contrast: Int,
    val sat: Int,
    val beauty: Int,
    val filter: String,
    val needFix: Boolean,
    val summary: String
)
