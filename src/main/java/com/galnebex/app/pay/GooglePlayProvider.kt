/*
 * Google Play billing placeholder: it reports itself unsupported and fails every purchase
 * immediately.
 */
package com.galnebex.app.pay

import android.app.Activity
import android.content.Context
import com.galnebex.app.L10n

/** Google Play 计费占位：当前不可用，购买直接返回失败。 */
internal object GooglePlayProvider : PaymentProvider {

    override val channel = PayChannel.GOOGLE_PLAY

    override fun supported(ctx: Context): Boolean = false

    /**
     * The callback runs synchronously, before buy returns, and ignores activity and planId.
     */
    override fun buy(activity: Activity, planId: String, cb: (PayResult) -> Unit) {
        cb(PayResult(false, L10n.t("Google Play 计费尚未接入")))
    }
}
