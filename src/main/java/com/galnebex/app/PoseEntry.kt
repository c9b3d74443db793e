package com.galnebex.app

/** 一条姿势。 */
data class PoseEntry(
    val id: String,
    val pack: String,
    val name: String,
    val angle: String,
    val facing: String,
    val bodyPart: String,
    val style: String,
    val difficulty: String,
    val tags: List<String>,
    val idx: Int,
)
