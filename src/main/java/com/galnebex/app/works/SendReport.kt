/*
 * Reports a work with the chosen reason and toasts whether the report was accepted.
 */
package com.galnebex.app.works

import com.galnebex.app.L10n
import com.galnebex.app.MemberPay

internal suspend fun WorksActivity.sendReport(w: WorksApi.Work, reasons: Array<String>, i: Int) {
    // Without a token it asks the user to log in and sends nothing.
    val t = MemberPay.getToken() ?: run { toast(L10n.t("请先登录")); return }
    val r = reportRequest(t, w, reasons, i)
    // Counts as success only if the reply is non-null and its ok field is true.
    val ok = r != null && r.optBoolean("ok")
    toast(L10n.t(if (ok) "已收到投诉，我们会尽快处理" else "提交失败"))
}
