/*
 * Robolectric tests in the zh-rCN locale that run the app's client code against a local test
 * server and check what reaches the screen or the server. Before each test the server is started
 * and MemberPay.init runs. Tests that need a user sign in as a guest, and settle is called after
 * each asynchronous step before asserting. The cases cover HubActivity's pages with and without a
 * token or a reply, payment channels staying unpaid until the server's order is paid, and WeChat
 * sign-in, event tracking and the watermark policy.
 */
package com.galnebex.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.galnebex.app.Launch.Companion.settle
import com.galnebex.app.pay.PayChannel
import com.galnebex.app.pay.PayResult
import com.galnebex.app.pay.PaymentProviders
import com.galnebex.app.works.WorksApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.AppApi
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN")
class AccountTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        server.LocalServer.ensureStarted()
        MemberPay.init(app)   // as the app's start does
    }

    private fun guest(): String { MemberPay.guestLogin { _, _ -> }; settle(600); return MemberPay.getToken()!! }
    /**
     * Flattens the text of every TextView in a view tree, depth first, so a page can be searched
     * as a list or a joined string.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
    private fun hub(kind: String): Activity {
        val i = android.content.Intent(app, HubActivity::class.java).putExtra("kind", kind)
        return Robolectric.buildActivity(HubActivity::class.java, i).setup().get().also { settle(800) }
    }
    private fun shown(kind: String) = texts(hub(kind).window.decorView).joinToString("|")
    /** Another user of the server, signed in through its own guest route. */
    private fun otherToken(): String {
        // Posts straight to the server's guest route with a fresh device id, so MemberPay's own
        // token is left untouched.
        val c = URL("http://127.0.0.1:18080/api/login/guest").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(JSONObject().put("deviceId", "d_other_${System.nanoTime()}").toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText()).getString("token")
    }
    private val jpeg get() = java.io.ByteArrayOutputStream().also {
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()

    @Test
    fun eachHubKindShowsWhatTheServerHolds() {
        val other = otherToken()
        val theirs = WorksApi.upload(other, "山间小路", "GENERAL", 70, "台北", jpeg)!!.getJSONObject("work").getString("id")
        val me = guest()
        val mine = WorksApi.upload(me, "我的晨光", "GENERAL", 60, "台北", jpeg)!!.getJSONObject("work").getString("id")
        // Resulting state: their work has one like, one favorite and two views from me, and mine
        // has one like from them. The assertions below read these counts back.
        WorksApi.like(me, theirs); WorksApi.favorite(me, theirs); WorksApi.trackView(me, theirs); WorksApi.trackView(me, theirs)
        WorksApi.like(other, mine)
        assertTrue(shown("liked").contains("山间小路\n系统评分 70 · ♥1 · ★1"))
        assertTrue(shown("favorited").contains("山间小路"))
        assertTrue(shown("history").contains("山间小路\n系统评分 70 · ♥1 · ★1 · 看过 "))
        // DOT_MATCHES_ALL lets .* span the newlines inside the joined texts.
        assertTrue(shown("authors").matches(Regex(".*上传者 u_\\w+\n看过 2 次作品.*", RegexOption.DOT_MATCHES_ALL)))
        assertTrue(shown("notices").contains("有人赞了你的作品《我的晨光》"))

        val fb = hub("feedback")
        assertTrue(texts(fb.window.decorView).contains("还没有提交过反馈"))
        val input = find(fb.window.decorView, EditText::class.java)!!
        val send = find(fb.window.decorView, Button::class.java)!!
        // Even with four characters counting the space, this input draws the minimum-length toast.
        input.setText("abc "); send.performClick(); settle(300)
        assertEquals("请至少输入4个字", ShadowToast.getTextOfLatestToast())
        input.setText("希望增加夜景模式"); send.performClick(); settle(1000)
        assertEquals("已提交，感谢反馈", ShadowToast.getTextOfLatestToast())
        // The new feedback then appears in the list with its pending prefix.
        assertTrue(texts(fb.window.decorView).any { it.startsWith("[待处理]") && it.endsWith("希望增加夜景模式") })
    }

    /**
     * Returns the first view of the class in depth-first order, or null.
     */
    private fun <T : View> find(v: View, c: Class<T>): T? =
        if (c.isInstance(v)) c.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }

    @Test
    fun noTokenOrNoReplyKeepsTheHubsOwnTexts() {
        MemberPay.logout()
        assertTrue(shown("liked").contains("请先登录后再查看"))
        assertTrue(shown("feedback").contains("请先登录后再查看我的反馈"))
        guest()
        // Reflection points WorksApi's private base at a port with no listener; finally restores
        // it so later tests reach the real server.
        val f = WorksApi::class.java.getDeclaredField("base").apply { isAccessible = true }
        val base = f.get(WorksApi)
        f.set(WorksApi, "http://127.0.0.1:9")   // nothing listens there: every reply is null
        try { assertTrue(shown("notices").contains("暂无消息")) } finally { f.set(WorksApi, base) }
    }

    @Test
    fun everySupportedChannelEndsUnpaidUntilTheOrderIsPaid() {
        guest()
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = LinkedHashMap<PayChannel, PayResult>()
        // This environment must offer exactly WeChat and then Alipay.
        assertEquals(listOf(PayChannel.WECHAT, PayChannel.ALIPAY), PaymentProviders.supported(app).map { it.channel })
        for (p in PaymentProviders.supported(app)) p.buy(act, MemberPay.PLAN_ID) { results[p.channel] = it }
        settle(10000)
        assertEquals(PayResult(false, "请先安装微信"), results[PayChannel.WECHAT])
        assertEquals(PayResult(false, "已取消支付"), results[PayChannel.ALIPAY])
        // After both buys, the last order on the server is still created and membership is
        // inactive.
        val order = AppApi.orders.getValue(MemberPay.lastOrderId!!)
        assertEquals("created", order.status)
        assertFalse(MemberPay.state.active)

        // Only a test pays: WeChat's pay answer then reaches MemberPay through the app's hand-over.
        order.status = "paid"
        WxBus.deliverPay(0, null); settle(1000)
        assertTrue(MemberPay.state.active)
        assertEquals(MemberPay.PLAN_ID, MemberPay.state.planId)
        assertEquals("会员已开通", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun weChatCodeSignsInAndEventsAndPolicyReachTheServer() {
        MemberPay.logout()
        // An auth code delivered with no signed-in user yields the login toast and a token.
        WxBus.deliverAuth(0, "wx_code_1", "poseright_login"); settle(600)
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        val token = MemberPay.getToken()!!
        // The share event is sent from an IO scope, and the server must log it under a u_ user id.
        Track.share(CoroutineScope(Dispatchers.IO)); settle(600)
        assertEquals("share", AppApi.events.last().name)
        assertTrue(AppApi.events.last().uid!!.startsWith("u_"))
        AppApi.watermarkExportFree = true
        // init refetches the policy in the background, settle lets the preference write land, and
        // finally resets the server flag for the other tests.
        try { WorksApi.init(app); settle(600); assertTrue(WorksApi.currentPolicy(app).watermarkExportFree) }
        finally { AppApi.watermarkExportFree = false }
        assertTrue(token.isNotEmpty())
    }
}
