package com.galnebex.app.invoice

/**
 * 报销单元数据（标题、模板、页面关联标志、创建时间）。
 */
data class Report(
    val id: Long = 0,
    val title: String = "",
    val template: Int = 0,
    val linkedPages: Boolean = true,
    val createdAt: Long = 0
)
