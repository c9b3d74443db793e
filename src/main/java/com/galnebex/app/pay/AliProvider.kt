/*
 * Adapts Alipay to PaymentProvider, forwarding purchases to MemberPay.buyAli and wrapping its
 * ok/message pair in a PayResult.
 */
package com.galnebex.app.pay

import android.app.Activity
import android.content.Context
import com.galnebex.app.MemberPay

/** 支付宝支付：[com.galnebex.app.MemberPay.buyAli] */
internal object AliProvider : PaymentProvider {

    override val channel = PayChannel.ALIPAY

    /**
     * There is no device check, so PaymentProviders.supported always lists this provider.
     */
    override fun supported(ctx: Context): Boolean = true

    override fun buy(activity: Activity, planId: String, cb: (PayResult) -> Unit) {
        MemberPay.buyAli(activity, planId) { ok, msg -> cb(PayResult(ok, msg)) }
    }
}
