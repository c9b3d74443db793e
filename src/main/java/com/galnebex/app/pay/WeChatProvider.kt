/*
 * Adapts WeChat Pay to PaymentProvider by checking readiness, AppID configuration and WeChat
 * installation, then calling MemberPay.buyYear.
 */
package com.galnebex.app.pay

import android.app.Activity
import android.content.Context
import com.galnebex.app.L10n
import com.galnebex.app.MemberPay

/** 微信支付：[com.galnebex.app.MemberPay.buyYear]。 */
internal object WeChatProvider : PaymentProvider {

    override val channel = PayChannel.WECHAT

    /**
     * Only readiness decides support; configuration and installation failures appear later through
     * buy's callback.
     */
    override fun supported(ctx: Context): Boolean = MemberPay.ready()

    override fun buy(activity: Activity, planId: String, cb: (PayResult) -> Unit) {
        // Re-checked because buy does not require supported to run first; each failing check calls
        // back once and returns.
        if (!MemberPay.ready()) {
            cb(PayResult(false, L10n.t("支付模块未初始化")))
            return
        }
        if (!MemberPay.isConfigured()) {
            cb(PayResult(false, L10n.t("未配置微信 AppID")))
            return
        }
        if (!MemberPay.wxInstalled()) {
            cb(PayResult(false, L10n.t("请先安装微信")))
            return
        }
        MemberPay.buyYear(planId) { ok, msg -> cb(PayResult(ok, msg)) }
    }
}
