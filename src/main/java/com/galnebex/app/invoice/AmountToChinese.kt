package com.galnebex.app.invoice

import kotlin.math.abs
import kotlin.math.roundToLong

/** The upper-case RMB amount of a report's total: 100.0 gives 壹佰元整, 1234.56 gives 壹仟贰佰叁拾肆元伍角陆分. */
fun amountToChinese(amount: Double): String {
    val digits = "零壹贰叁肆伍陆柒捌玖"
    val units = arrayOf("", "拾", "佰", "仟")
    val groups = arrayOf("", "万", "亿", "万亿")
    val cents = (abs(amount) * 100).roundToLong()
    val yuan = cents / 100
    val jiao = (cents / 10 % 10).toInt()
    val fen = (cents % 10).toInt()
    val sb = StringBuilder(if (amount < 0 && cents > 0) "负" else "")
    if (yuan > 0 || cents == 0L) {
        val s = yuan.toString()
        var zero = false
        for (i in s.indices) {
            val d = s[i] - '0'
            val pos = s.length - 1 - i
            if (d == 0) zero = true
            else { if (zero) sb.append('零'); zero = false; sb.append(digits[d]).append(units[pos % 4]) }
            // A group of four digits that is not all zeros takes its unit (万, 亿).
            if (pos % 4 == 0 && pos > 0 && s.substring(maxOf(0, i - 3), i + 1).any { it != '0' }) sb.append(groups[pos / 4])
        }
        if (yuan == 0L) sb.append('零')
        sb.append('元')
    }
    if (jiao == 0 && fen == 0) return sb.append('整').toString()
    if (jiao > 0) sb.append(digits[jiao]).append('角') else if (yuan > 0) sb.append('零')
    if (fen > 0) sb.append(digits[fen]).append('分')
    return sb.toString()
}
