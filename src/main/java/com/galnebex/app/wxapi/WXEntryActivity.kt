/*
 * Receives WeChat's login callback: the incoming intent goes to MemberPay.api.handleIntent, which
 * calls onReq or onResp here, and an authorization response is forwarded to WxBus before the
 * activity closes itself.
 */
package com.galnebex.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galnebex.app.MemberPay
import com.galnebex.app.WxBus
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信「登录」回调：收到授权结果后通过 [WxBus] 投递出去，然后关闭自身。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (MemberPay.ready()) MemberPay.api.handleIntent(intent, this) else finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest callback when this instance is reused.
        setIntent(intent)
        MemberPay.api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) { finish() }

    override fun onResp(resp: BaseResp) {
        // Other response types are dropped, and finish runs either way.
        if (resp is SendAuth.Resp) {
            WxBus.deliverAuth(resp.errCode, resp.code, resp.state)
        }
        finish()
    }
}
