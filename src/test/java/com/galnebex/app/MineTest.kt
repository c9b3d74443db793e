/*
 * Runs the "mine" page flows against the local server, which @Before starts together with
 * MemberPay.init as the app's start would. mine() builds MineActivity and waits 500 ms; loginAs
 * opens the login list and taps an item by index, 0 for the first channel and 1 for a guest, then
 * waits for the server. Activities are chained by feeding each started intent into the next
 * buildActivity, and Launch.shoot stores screens under target/flow-*.png.
 */
package com.galnebex.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galnebex.app.Launch.Companion.settle
import com.galnebex.app.works.WorksActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w411dp-h891dp-xxhdpi")
class MineTest {
    /**
     * A getter, so every use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        server.LocalServer.ensureStarted()
        MemberPay.init(app)   // as the app's start does
    }

    /**
     * Collects the texts of leaf views depth-first, in layout order, which the liked lookup below
     * relies on.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun mine() = Robolectric.buildActivity(MineActivity::class.java).setup().get().also { settle(500) }
    private fun loginAs(a: MineActivity, which: Int) {
        a.findViewById<View>(R.id.btnLogin).performClick()
        // clickOnItem taps the list entry by index; 800 ms covers the server round trip.
        shadowOf(dialog()).clickOnItem(which); settle(800)
    }
    private fun shot(a: android.app.Activity, name: String) = Launch.shoot(a, File("target/flow-$name.png"))

    /** The done-condition: a guest logs in, uploads a work, likes it and finds it under "liked". */
    @Test
    fun guestUploadsLikesAndFindsItUnderLiked() {
        val mine = mine()
        loginAs(mine, 1)
        assertEquals("游客登录成功", ShadowToast.getTextOfLatestToast())
        shot(mine, "1-mine")
        mine.findViewById<View>(R.id.rowWorks).performClick()
        // Built from the intent the works row started, so any extras it carries reach the screen.
        val works = Robolectric.buildActivity(WorksActivity::class.java, shadowOf(mine).nextStartedActivity).setup().get()
        works.findViewById<View>(R.id.btnUpload).performClick()
        val photo = File(app.cacheDir, "flow.jpg")
        photo.outputStream().use { Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(230, 140, 60)) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Answers the upload picker with a 600 x 400 orange JPEG; the upload dialog then opens for
        // a title.
        shadowOf(works).receiveResult(shadowOf(works).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        settle(1200)
        dialog().findViewById<EditText>(R.id.etTitle).setText("橙色黄昏")
        shot(works, "2-upload")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle(1500)
        ((works.findViewById<ViewGroup>(R.id.grid).getChildAt(0) as ViewGroup).getChildAt(0)).performClick(); settle(500)
        shadowOf(dialog()).clickOnItem(0); settle(1200)
        assertEquals("已点赞", ShadowToast.getTextOfLatestToast())
        shot(works, "3-works")
        val liked = texts(mine.findViewById(R.id.featureGrid)).indexOf("♥ 我点赞的")
        (mine.findViewById<ViewGroup>(R.id.featureGrid).getChildAt(liked / 3) as ViewGroup).getChildAt(liked % 3).performClick()
        val hubIntent = shadowOf(mine).nextStartedActivity
        assertEquals("liked", hubIntent.getStringExtra("kind"))
        val hub = Robolectric.buildActivity(HubActivity::class.java, hubIntent).setup().get(); settle(1000)
        shot(hub, "4-liked")
        // A work's entry text starts with its title and a line break and shows its like count.
        assertTrue(texts(hub.window.decorView).any { it.startsWith("橙色黄昏\n") && it.contains("♥1") })
    }

    @Test
    fun memberStateQuotaLogoutAndWeChatFallback() {
        val a = mine()
        loginAs(a, 0)
        // Item 0 is refused in this environment, so the name stays logged out until guest login.
        assertEquals("此环境不支持微信登录，请用游客登录", ShadowToast.getTextOfLatestToast())
        assertEquals("未登录", text(a, R.id.tvName))
        loginAs(a, 1)
        assertEquals("摆拍王 用户", text(a, R.id.tvName))
        assertEquals("普通用户", text(a, R.id.tvMemberStatus))
        assertTrue(text(a, R.id.tvMemberExpire).endsWith("今日免水印导出：剩 1 次（限文档，图片本来就无水印）"))
        assertEquals(false, a.findViewById<View>(R.id.btnLogin).isEnabled)
        a.findViewById<View>(R.id.btnLogout).performClick()
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast())
        assertEquals("未登录", text(a, R.id.tvName))
    }

    @Test
    fun noReplyFromTheServerIsTheCodesOwnLoginFailure() {
        // Reflection on MemberPay's private base field; it is changed only after mine(), and init
        // in the finally block restores it even if the login throws.
        val f = MemberPay::class.java.getDeclaredField("base").apply { isAccessible = true }
        val a = mine()
        f.set(MemberPay, "http://127.0.0.1:9")   // nothing listens there
        try { loginAs(a, 1) } finally { MemberPay.init(app) }
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast())
        assertEquals("未登录", text(a, R.id.tvName))
    }
}
