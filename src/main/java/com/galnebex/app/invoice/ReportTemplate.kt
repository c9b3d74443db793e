/*
 * Maps each of the three report template ids to a Chinese or English label. Any id outside 0 to 2
 * falls back to the by-date label.
 */
package com.galnebex.app.invoice

/**
 * 报销单模板常量。
 */
object ReportTemplate {
    const val BY_TIME_INVOICE = 0       // 按时间排序 + 发票排列
    const val BY_CATEGORY_SUM = 1       // 按费用类型统计
    const val BY_CATEGORY_INVOICE = 2   // 按费用类型 + 发票组合

    const val COUNT = 3

    fun label(idx: Int): String = when (idx) {
        BY_TIME_INVOICE -> "按时间排序+发票排列"
        BY_CATEGORY_SUM -> "按费用类型统计"
        BY_CATEGORY_INVOICE -> "按费用类型_发票组合"
        else -> "按时间排序+发票排列"
    }

    fun labelEn(idx: Int): String = when (idx) {
        BY_TIME_INVOICE -> "By date + invoice"
        BY_CATEGORY_SUM -> "By expense type"
        BY_CATEGORY_INVOICE -> "By type + invoice"
        else -> "By date + invoice"
    }
}
