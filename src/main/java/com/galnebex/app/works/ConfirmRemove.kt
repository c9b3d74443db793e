/*
 * Takes down a work using the stored token, toasts the result, then calls load() whether or not it
 * succeeded.
 */
package com.galnebex.app.works

import com.galnebex.app.L10n
import com.galnebex.app.MemberPay

internal suspend fun WorksActivity.confirmRemove(w: WorksApi.Work) {
    // Without a token it returns at once, with no toast and no reload.
    val t = MemberPay.getToken() ?: return
    val r = removeRequest(t, w)
    val ok = r != null && r.optBoolean("ok")
    toast(L10n.t(if (ok) "已下架" else "下架失败"))
    load()
}
