/*
 * Holds score parts and total; detail truncates each part to an integer and prefixes a
 * non-negative delta with a plus.
 */
package com.galnebex.app

/** 评分拆解：绝对质量 + 承诺达成 + 相对进步 */
data class ScoreBreakdown(
    val absolute: Float,
    val achieved: Float,
    val delta: Float,
    val total: Float
) {
    val detail: String
        get() = "绝对质量 ${absolute.toInt()} · 承诺达成 ${achieved.toInt()} · 相对进步 ${if (delta >= 0) "+" else ""}${delta.toInt()}"
}
