package com.galnebex.app.pay

/** 各渠道支付结果。 */
data class PayResult(
    val ok: Boolean,
    val message: String? = null,
)
