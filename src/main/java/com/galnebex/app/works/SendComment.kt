/*
 * Sends a comment and toasts either a success message or the failure reason.
 */
package com.galnebex.app.works

import com.galnebex.app.L10n

internal suspend fun WorksActivity.sendComment(token: String, w: WorksApi.Work, text: String) {
    val r = commentRequest(token, w, text)
    // A null reply shows the network-error text; otherwise the reply's error field follows the
    // failure prefix.
    toast(if (r != null && r.optBoolean("ok")) L10n.t("留言已发送") else "发送失败：" + (r?.optString("error") ?: L10n.t("网络错误")))
}
