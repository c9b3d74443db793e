package com.galnebex.app.pay

import android.app.Activity
import android.content.Context

/**
 * 支付渠道适配器接口。
 *
 * 新增/替换渠道时：实现本接口、在 [PaymentProviders] 注册。
 * - [supported] 当前设备/构建是否可用。
 * - [buy] 发起购买，结果通过回调返回。
 */
interface PaymentProvider {
    /**
     * Should be unique among registered providers; byChannel returns only the first match.
     */
    val channel: PayChannel

    fun supported(ctx: Context): Boolean

    fun buy(activity: Activity, planId: String, cb: (PayResult) -> Unit)
}
