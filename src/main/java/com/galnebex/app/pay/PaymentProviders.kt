/*
 * Fixed registry of the four providers, which callers filter by device support or search by
 * channel.
 */
package com.galnebex.app.pay

import android.content.Context

/** 支付渠道注册表：注册微信、支付宝、Apple 内购、Google Play。 */
object PaymentProviders {

    private val all: List<PaymentProvider> = listOf(
        WeChatProvider,
        AliProvider,
        AppleIapProvider,
        GooglePlayProvider,
    )

    /**
     * Keeps registration order, so WeChat comes before Alipay when both are available.
     */
    fun supported(ctx: Context): List<PaymentProvider> = all.filter { it.supported(ctx) }

    /**
     * Throws NoSuchElementException if no registered provider has that channel.
     */
    fun byChannel(channel: PayChannel): PaymentProvider =
        all.first { it.channel == channel }
}
