package com.galnebex.app.pay

import com.galnebex.app.L10n

/**
 * 支付渠道标识。
 * - [WECHAT] / [ALIPAY] 当前可接入；[APPLE_IAP] / [GOOGLE_PLAY] 预留。
 */
enum class PayChannel(val label: String, val hint: String) {
    /**
     * Labels and hints are resolved once, when the enum is initialised, and stored.
     */
    WECHAT(L10n.t("微信支付"), L10n.t("需已安装微信")),
    ALIPAY(L10n.t("支付宝支付"), L10n.t("跳转支付宝完成付款")),
    /** iOS 内购；Android 暂不可用。 */
    APPLE_IAP(L10n.t("Apple 内购"), L10n.t("iOS 版使用")),
    /** 海外版 Google Play 计费；当前不可用。 */
    GOOGLE_PLAY("Google Play", L10n.t("海外安卓版使用")),
}
