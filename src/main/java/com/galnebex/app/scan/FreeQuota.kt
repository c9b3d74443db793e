/*
 * Counts free uses per calendar day in private SharedPreferences as a date string plus a count.
 * Both remaining and consume treat a stored date other than today as zero used, so a new day
 * resets the quota without clearing anything.
 */
package com.galnebex.app.scan

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 免费交付“一日一次”本地配额：按日期记录已用次数，跨天自动重置。
 */
object FreeQuota {
    private const val PREF = "poseright_free_quota"
    private const val KEY_DATE = "date"
    private const val KEY_USED = "used"
    private const val DAILY = 1  // 每天最多 1 次免费交付

    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * The date is formatted in the device's default time zone, so the reset follows local
     * midnight.
     */
    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date())

    /** 今日还剩几次（跨天自动重置）。 */
    fun remaining(ctx: Context): Int {
        val p = sp(ctx)
        if (p.getString(KEY_DATE, "") != today()) return DAILY
        return (DAILY - p.getInt(KEY_USED, 0)).coerceAtLeast(0)
    }

    /** 消耗一次免费额度；已用完返回 false。 */
    fun consume(ctx: Context): Boolean {
        val p = sp(ctx)
        val used = if (p.getString(KEY_DATE, "") == today()) p.getInt(KEY_USED, 0) else 0
        if (used >= DAILY) return false
        // apply updates the in-memory preferences at once and writes to disk in the background.
        p.edit().putString(KEY_DATE, today()).putInt(KEY_USED, used + 1).apply()
        return true
    }
}
