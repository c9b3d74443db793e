package com.galnebex.app

/**
 * Parameters of a WeChat pay request together with their signature.
 */
data class WxPayParams(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String,
)
