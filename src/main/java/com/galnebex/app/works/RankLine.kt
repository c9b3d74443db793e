/*
 * Builds a status line from the region leaderboard, falling back to a pending count or a plain
 * total; any thrown error yields the plain count.
 */
package com.galnebex.app.works

import com.galnebex.app.L10n

/** 地区榜名次文案 */
suspend fun rankLine(list: List<WorksApi.Work>): String {
    return try {
        val lb = WorksApi.leaderboard(L10n.t("香港"))
        if (lb != null && lb.optBoolean("lit")) {
            var r = 0
            val arr = lb.optJSONArray("works")
            if (arr != null) for (i in 0 until arr.length()) {
                val w = arr.getJSONObject(i)
                // The first leaderboard entry matching any listed work wins, so the rank shown
                // follows leaderboard order; r stays 0 if none match.
                if (list.any { it.id == w.optString("id") }) { r = w.optInt("rank"); break }
            }
            if (r > 0) "🏅 香港地区榜 #" + r + " · 共 " + list.size + " 张作品"
            else "📊 " + list.size + " 张作品 · 暂未进入地区榜"
        } else {
            val pend = list.count { it.status == "pending" }
            if (pend > 0) String.format(L10n.t("⏳ %s 张审核中 · 通过后参与地区排名"), pend)
            else "📊 地区榜暂未点亮 · 已有 " + list.size + " 张作品"
        }
    } catch (e: Throwable) {
        "📊 我的作品 " + list.size + " 张"
    }
}
