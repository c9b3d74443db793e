/*
 * Receives WeChat's payment-result callback: the intent goes to MemberPay.api.handleIntent, which
 * calls onReq or onResp here, and a pay response's error code and message are forwarded to WxBus
 * before the activity closes.
 */
package com.galnebex.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galnebex.app.MemberPay
import com.galnebex.app.WxBus
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信「支付结果」回调：通过 [WxBus] 投递支付结果，然后收起回调 Activity。
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a ready MemberPay the callback is discarded and the activity closes at once.
        if (MemberPay.ready()) MemberPay.api.handleIntent(intent, this) else finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        MemberPay.api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) { finish() }

    override fun onResp(resp: BaseResp) {
        // Only pay-command responses reach WxBus, and finish runs for every response.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WxBus.deliverPay(resp.errCode, resp.errStr)
        }
        finish()
    }
}
