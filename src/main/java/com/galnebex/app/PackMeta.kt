package com.galnebex.app

/** 一组姿势的元信息。 */
data class PackMeta(
    val id: String,
    val name: String,
    val keywords: List<String>,
    val count: Int,
    val file: String,
)
