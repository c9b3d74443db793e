/*
 * Keeps a bearer token and member state for the app, signs users in by WeChat authorization or a
 * device-bound guest login, and buys membership through WeChat Pay or Alipay. init must run first:
 * it loads the preferences, app id, backend base URL and WeChat API handle that every other call
 * reads. All backend traffic goes through request on one background thread, so calls run one at a
 * time in the order they were submitted, and callbacks are mostly posted back to the main thread.
 * A purchase creates an order, asks the backend for payment parameters, launches the payment app
 * and records the order id in lastOrderId; confirmAfterPay then polls that order to update state.
 */
package com.galnebex.app

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors

/**
 * MemberPay — WeChat login and member purchase via WeChat Pay / Alipay.
 **/
object MemberPay {
    private const val TAG = "MemberPay"
    private const val PREFS = "poseright_pay"
    /**
     * A single worker thread serializes every backend call, so a confirmAfterPay queued from
     * inside a buyAli task runs only after that task returns.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private var appId: String = ""
    private var base: String = ""
    private lateinit var prefs: SharedPreferences
    lateinit var api: IWXAPI
        private set

    const val PLAN_ID = "member_year"

    /**
     * Written on the worker thread and by logout; the login, refresh, purchase and logout paths
     * are the only places that replace it.
     */
    var state: MemberState = MemberState(false, null, null)
        private set(value) { field = value; onMain { onStateChanged?.invoke(value) } }
    /** Told on the main thread each time [state] is replaced (login, refresh, purchase, logout). */
    var onStateChanged: ((MemberState) -> Unit)? = null
    /** 最近一次下单的订单号，用于微信/支付宝回跳后核销。 */
    @Volatile var lastOrderId: String? = null
        private set

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        appId = ctx.getString(R.string.wx_app_id).trim()
        // Trailing slashes are dropped because request appends paths that start with '/', so a
        // base ending in '/' would otherwise give a double slash.
        base = ctx.getString(R.string.pay_api_base).trim().trimEnd('/')
        api = WXAPIFactory.createWXAPI(ctx, appId, true).also { it.registerApp(appId) }
        Log.i(TAG, "init wxAppId=${appId.ifEmpty { "(未配置)" }} api=$base")
    }

    fun ready() = this::api.isInitialized
    fun isConfigured() = appId.isNotEmpty() && !appId.contains("TODO", ignoreCase = true)
    /**
     * Any exception from the SDK, including reading api before init has set it, is reported as not
     * installed.
     */
    fun wxInstalled(): Boolean = runCatching { api.isWXAppInstalled }.getOrDefault(false)

    fun getToken(): String? = prefs.getString("token", null)
    /**
     * Storing null under the key removes the token, which is how logout signs out.
     */
    private fun saveToken(t: String?) { prefs.edit().putString("token", t).apply() }
    private fun onMain(block: () -> Unit) = main.post { block() }

    /**
     * Returns the parsed JSON body for both success and error statuses, so callers can read an
     * error field from non-2xx replies. It returns null on an empty body, a non-JSON body, a
     * timeout or any other exception.
     */
    private fun request(method: String, path: String, body: JSONObject?): JSONObject? =
        // The saved token, when present, is attached to every request, including the login calls.
        request(base, method, path, body, getToken())

    /** The one JSON-over-HTTP call of the app's backend clients (MemberPay, WorksApi), as described above. */
    internal fun request(base: String, method: String, path: String, body: JSONObject?, token: String?, readTimeoutMs: Int = 8000): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 8000
                readTimeout = readTimeoutMs
                setRequestProperty("Accept", "application/json")
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // errorStream can be null for an error with no body, which yields an empty string and
            // so a null result.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (text.isEmpty()) null else JSONObject(text)
        } catch (t: Throwable) {
            Log.w(TAG, "request $path failed: ${t.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * A reply without a member object, including a null reply, maps to an inactive state, so a
     * failed call also clears membership locally.
     */
    private fun parseMember(o: JSONObject?): MemberState {
        val m = o?.optJSONObject("member") ?: return MemberState(false, null, null)
        return MemberState(
            active = m.optBoolean("active", false),
            expiresAtText = if (m.isNull("expiresAtText")) null else m.optString("expiresAtText"),
            planId = if (m.isNull("planId")) null else m.optString("planId"),
        )
    }

    // ---- login (Weixin SDK -> backend exchange) ----
    fun startLogin(): Boolean {
        if (!isConfigured()) return false
        if (!wxInstalled()) return false
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "poseright_login"
        return api.sendReq(req)
    }

    /**
     * An empty or missing token counts as failure and leaves the saved token and state unchanged.
     */
    fun onAuthCode(code: String, cb: (Boolean, String?) -> Unit) {
        io.execute {
            val r = request("POST", "/api/login/wx", JSONObject().put("code", code))
            val t = r?.optString("token").orEmpty()
            if (t.isEmpty()) {
                // The localized default is used only when a reply exists but has no error key;
                // with no reply at all the callback gets null.
                onMain { cb(false, r?.optString("error", L10n.t("登录失败"))) }
                return@execute
            }
            saveToken(t)
            state = parseMember(r)
            onMain { cb(true, null) }
        }
    }

    /** 免微信登录：POST /api/login/guest（稳定 deviceId 写 SharedPreferences）。 */
    fun guestLogin(cb: (Boolean, String?) -> Unit) {
        io.execute {
            try {
                var deviceId = prefs.getString("device_id", "").orEmpty()
                // An id shorter than six characters, including the empty default, is replaced by
                // d_ plus a dashless random UUID (34 characters in all) and stored, so later guest
                // logins reuse the same id.
                if (deviceId.length < 6) {
                    deviceId = "d_" + UUID.randomUUID().toString().replace("-", "")
                    prefs.edit().putString("device_id", deviceId).apply()
                }
                val r = request("POST", "/api/login/guest", JSONObject().put("deviceId", deviceId))
                val t = r?.optString("token").orEmpty()
                if (t.isEmpty()) {
                    onMain { cb(false, r?.optString("error", L10n.t("登录失败"))) }
                    return@execute
                }
                saveToken(t)
                state = parseMember(r)
                onMain { cb(true, null) }
            } catch (t: Throwable) {
                onMain { cb(false, t.message) }
            }
        }
    }

    fun refreshMember(cb: ((MemberState) -> Unit)? = null) {
        // Without a token no request is made, but the callback still receives the current state on
        // the main thread.
        if (getToken() == null) { onMain { cb?.invoke(state) }; return }
        io.execute {
            val r = request("GET", "/api/me", null)
            // A failed request yields an inactive state here, so a network error downgrades the
            // cached membership.
            state = parseMember(r)
            onMain { cb?.invoke(state) }
        }
    }

    fun logout() { saveToken(null); state = MemberState(false, null, null) }

    // ---- purchase: create order -> get prepay params -> launch WeChat Pay ----
    /** 调起微信支付，planId 传给 /api/order/create。 */
    fun buyYear(planId: String = PLAN_ID, cb: (Boolean, String?) -> Unit) {
        // These precondition failures call cb directly on the calling thread, unlike the posted
        // callbacks below.
        if (getToken() == null) { cb(false, L10n.t("请先微信登录")); return }
        if (!isConfigured()) { cb(false, L10n.t("未配置微信 AppID")); return }
        if (!wxInstalled()) { cb(false, L10n.t("未安装微信")); return }
        io.execute {
            val o = request("POST", "/api/order/create", JSONObject().put("planId", planId))
            val orderId = o?.optJSONObject("order")?.optString("id").orEmpty()
            if (orderId.isEmpty()) { onMain { cb(false, o?.optString("error", L10n.t("建单失败"))) }; return@execute }
            val prep = request("POST", "/api/pay/app", JSONObject().put("orderId", orderId))
            // When the backend reports the order as already paid, the member object in that reply
            // becomes the state and payment is skipped.
            if (prep != null && prep.optBoolean("alreadyPaid", false)) {
                state = parseMember(prep)
                onMain { cb(true, L10n.t("已是会员")) }
                return@execute
            }
            val pay = prep?.optJSONObject("pay")
            if (pay == null) {
                val msg = prep?.optString("message", null) ?: prep?.optString("error", null) ?: L10n.t("下单失败")
                onMain { cb(false, msg) }
                return@execute
            }
            val requestData = WxPayParams(
                appId = pay.optString("appId"),
                partnerId = pay.optString("partnerId"),
                prepayId = pay.optString("prepayId"),
                packageValue = pay.optString("packageValue", "Sign=WXPay"),
                nonceStr = pay.optString("nonceStr"),
                timeStamp = pay.optString("timeStamp"),
                sign = pay.optString("sign"),
            )
            // Recorded before the payment app opens, so confirmAfterPay can look up this order
            // afterwards.
            lastOrderId = orderId
            // The request is built and sent on the main thread; a true result only means WeChat
            // was launched, not that payment completed.
            onMain {
                val req = PayReq().apply {
                    this.appId = requestData.appId
                    this.partnerId = requestData.partnerId
                    this.prepayId = requestData.prepayId
                    this.packageValue = requestData.packageValue
                    this.nonceStr = requestData.nonceStr
                    this.timeStamp = requestData.timeStamp
                    this.sign = requestData.sign
                }
                val sent = api.sendReq(req)
                if (!sent) cb(false, L10n.t("唤起微信失败")) else cb(true, null)
            }
        }
    }

    fun buyAli(activity: Activity, planId: String = PLAN_ID, cb: (Boolean, String?) -> Unit) {
        // Unlike buyYear, only the token is checked; WeChat configuration and installation are not
        // required here.
        if (getToken() == null) { cb(false, L10n.t("请先微信登录")); return }
        io.execute {
            val o = request("POST", "/api/order/create", JSONObject().put("planId", planId))
            val orderId = o?.optJSONObject("order")?.optString("id").orEmpty()
            if (orderId.isEmpty()) {
                onMain { cb(false, o?.optString("error", L10n.t("建单失败"))) }
                return@execute
            }
            val prep = request("POST", "/api/pay/ali", JSONObject().put("orderId", orderId))
            if (prep != null && prep.optBoolean("alreadyPaid", false)) {
                state = parseMember(prep)
                onMain { cb(true, L10n.t("已是会员")) }
                return@execute
            }
            val orderStr = prep?.optString("orderStr").orEmpty()
            if (orderStr.isEmpty()) {
                val msg = prep?.optString("message", null) ?: prep?.optString("error", null) ?: L10n.t("支付宝下单失败")
                onMain { cb(false, msg) }
                return@execute
            }
            lastOrderId = orderId
            val resultStatus = try {
                // payV2 blocks until the payment screen returns, which is why it runs on the
                // worker thread; a missing resultStatus becomes an empty string.
                PayTask(activity).payV2(orderStr, true)["resultStatus"].orEmpty()
            } catch (t: Throwable) {
                onMain { cb(false, "唤起支付宝失败：${t.message ?: ""}") }
                return@execute
            }
            // The server's order status, not the SDK result, decides success; resultStatus only
            // chooses the failure message.
            confirmAfterPay { st ->
                onMain {
                    if (st.active) {
                        cb(true, L10n.t("会员已开通"))
                    } else {
                        // Two specific status values get their own messages; any other value,
                        // including the empty string, gets the generic one.
                        val msg = when (resultStatus) {
                            "6001" -> L10n.t("已取消支付")
                            "8000" -> L10n.t("支付处理中，到账后自动生效")
                            else -> L10n.t("支付未完成")
                        }
                        cb(false, msg)
                    }
                }
            }
        }
    }

    /** 支付返回后异步查单核销，未到账时再请求 recheck。 */
    fun confirmAfterPay(times: Int = 6, cb: (MemberState) -> Unit) {
        // With no recorded order it falls back to refreshMember and passes cb straight through.
        val orderId = lastOrderId ?: run { refreshMember(cb); return }
        io.execute {
            // Starts from the cached state, so if no poll sees paid and the recheck returns
            // nothing, the previous state is kept.
            var result = state
            // With the default six attempts, each unpaid poll is followed by a 1200 ms sleep, so a
            // fully unpaid order waits about 7.2 seconds plus request time before the recheck.
            for (i in 0 until times) {
                val r = request("GET", "/api/order/status?orderId=$orderId", null)
                if (r?.optString("status").orEmpty() == "paid") {
                    result = parseMember(r)
                    break
                }
                Thread.sleep(1200)
            }
            if (!result.active) {
                // A final POST asks the backend to recheck the order; a null reply keeps result,
                // while a reply without a member object makes it inactive.
                request("POST", "/api/order/recheck", JSONObject().put("orderId", orderId))?.let {
                    result = parseMember(it)
                }
            }
            state = result
            onMain { cb(result) }
        }
    }
}
