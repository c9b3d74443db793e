/*
 * Apple in-app purchase placeholder: it reports itself unsupported and fails every purchase
 * immediately.
 */
package com.galnebex.app.pay

import android.app.Activity
import android.content.Context
import com.galnebex.app.L10n

/** iOS 内购占位：Android 上不可用，购买直接返回失败。 */
internal object AppleIapProvider : PaymentProvider {

    override val channel = PayChannel.APPLE_IAP

    override fun supported(ctx: Context): Boolean = false

    /**
     * The callback runs synchronously, before buy returns, and ignores activity and planId.
     */
    override fun buy(activity: Activity, planId: String, cb: (PayResult) -> Unit) {
        cb(PayResult(false, L10n.t("iOS 内购尚未接入")))
    }
}
