package com.galnebex.app

/**
 * Process-local broadcast for WeChat SDK callbacks: pay and auth results are
 * forwarded to whichever listeners are currently registered.
 */
object WxBus {
    /**
     * Single slot: assigning replaces the previous listener, and a result arriving with none
     * registered is dropped.
     */
    var onPayResult: ((Int, String?) -> Unit)? = null

    var onAuthCode: ((String) -> Unit)? = null
    var onAuthError: ((Int, String?) -> Unit)? = null

    fun deliverPay(errCode: Int, errStr: String?) {
        onPayResult?.invoke(errCode, errStr)
    }

    fun deliverAuth(errCode: Int, code: String?, state: String?) {
        // Success needs errCode 0 and a non-empty code. Otherwise the error listener gets state,
        // not errStr.
        if (errCode == 0 && !code.isNullOrEmpty()) {
            onAuthCode?.invoke(code)
        } else {
            onAuthError?.invoke(errCode, state)
        }
    }
}
