/*
 * Picks the work-list query from the activity's current tab.
 */
package com.galnebex.app.works

import com.galnebex.app.MemberPay

/** 按当前 tab 拉作品列表 */
suspend fun loadWorkList(activity: WorksActivity): List<WorksApi.Work> {
    return if (activity.tab == "mine") {
        // Without a token, the mine tab shows nothing and sends no request.
        val t = MemberPay.getToken() ?: return emptyList()
        WorksApi.mine(t)
    } else {
        WorksApi.listWorks(if (activity.tab == "featured") "" else activity.tab, "", "featured")
    }
}
