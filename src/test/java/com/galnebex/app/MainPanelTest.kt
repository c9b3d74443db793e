/*
 * Exercises the main screen's pose packs, pose dialogs, two-ended mode, tile panel and membership
 * line by clicking real views and checking texts, dialogs and started intents. The activity is
 * built in field initialisers, and JUnit makes a new instance for each test, so each test starts
 * from a freshly set-up activity, which tearDown destroys. The binding is attached to the layout
 * the activity already inflated, so assertions see its live views. Dialogs are fetched as the
 * latest shown one, so a click that opens one is followed by idle().
 */
package com.galnebex.app

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galnebex.app.databinding.ActivityMainBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main screen's pose packs, pose dialogs, device modes, panel of tiles and membership. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w411dp-h891dp-xxhdpi")
class MainPanelTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val act = controller.get()
    /**
     * bind() wraps the first child of the content frame rather than inflating a new copy, so the
     * binding's views are the ones on screen.
     */
    private val b = ActivityMainBinding.bind((act.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0))

    @After fun tearDown() { controller.pause().stop().destroy() }

    /**
     * Runs only work already posted to the main looper, without waiting for background threads as
     * Launch.settle does.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun text(d: Dialog, id: Int) = d.findViewById<TextView>(id).text.toString()

    @Test
    fun nextPackFillsTheRowAndAChosenPoseBecomesTheReference() {
        val first = b.btnNextPack.text.toString()
        b.btnNextPack.performClick()
        assertNotEquals(first, b.btnNextPack.text.toString())
        // After one next-pack click the row holds the second general pack; retrieveIndex with
        // strictPack gives its poses' names in order for comparison.
        val pack = SCENE_PACKS.getValue(Scene.GENERAL)[1]
        val names = PoseLibrary.retrieveIndex(mapOf("pack" to pack, "strictPack" to "1")).first.map { it.name }
        assertEquals(names, (0 until b.posePickRow.childCount).map { b.posePickRow.getChildAt(it).contentDescription })
        b.posePickRow.getChildAt(1).performClick()
        assertEquals(names[1], b.tvPoseName.text.toString())
        // the pose card tells the chosen pose's name and tip
        b.tvPoseCard.performClick(); idle()
        assertEquals(names[1], text(dialog(), R.id.tvCardPose))
        assertEquals("双手放在桌面，身体微微前倾", text(dialog(), R.id.tvCardTip))
    }

    @Test
    fun exampleDialogPagesThePackAndUsesTheShownPose() {
        val row = b.posePickRow
        // A long press opens the example dialog for that pose; Next pages along the row, and Use
        // makes the shown pose the reference and closes the dialog.
        row.getChildAt(0).performLongClick(); idle()
        val d = dialog()
        assertEquals(row.getChildAt(0).contentDescription, text(d, R.id.tvTitle))
        assertEquals(2, d.findViewById<ViewGroup>(R.id.rowShots).childCount)
        d.findViewById<View>(R.id.btnNext).performClick()
        assertEquals(row.getChildAt(1).contentDescription, text(d, R.id.tvTitle))
        assertTrue(text(d, R.id.tvComposition).contains("一手轻托脸颊"))
        d.findViewById<View>(R.id.btnUse).performClick(); idle()
        assertEquals(row.getChildAt(1).contentDescription, b.tvPoseName.text)
        assertFalse(d.isShowing)
    }

    @Test
    fun inviteSwitchesToTheTwoEndedModeWithItsGuidePane() {
        // Opens the panel; the guide pane starts hidden and the invite button toggles it and the
        // device-mode label.
        b.btnHomeBack.performClick()
        assertEquals(View.VISIBLE, b.expandPanel.visibility)
        assertEquals(View.GONE, b.guidePane.visibility)
        b.btnInvite.performClick()
        assertEquals(View.VISIBLE, b.guidePane.visibility)
        assertEquals("两端 · 双机联动", b.tvDeviceMode.text)
        b.btnInvite.performClick()
        assertEquals(View.GONE, b.guidePane.visibility)
        act.findViewById<View>(R.id.btnClose).performClick()
        assertEquals(View.GONE, b.expandPanel.visibility)
    }

    @Test
    fun eachTileStartsItsScreen() {
        // Reassigned by each findViewsWithText call below, so every search starts from an empty
        // list.
        var found = ArrayList<View>()
        b.btnHomeBack.performClick()
        val tiles = mapOf("扫描文档" to "scan.ScanCaptureActivity", "我的文档" to "scan.DocLibraryActivity", "智能抠图" to "cutout.CutoutActivity",
            "证件照" to "cutout.CutoutActivity", "老照片上色" to "colorize.ColorizeActivity",
            "去水印 / 去杂物" to "inpaint.InpaintActivity", "人像修复" to "portraitfix.PortraitFixActivity",
            "作品广场" to "works.WorksActivity")
        // Depth-first search for the first TextView whose text equals the label.
        fun find(v: View, label: String): View? = when {
            v is TextView && v.text == label -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), label) }
            else -> null
        }
        for ((label, cls) in tiles) {
            find(b.expandPanel, label)!!.performClick()
            val started = shadowOf(act).nextStartedActivity
            // The label is the assertion message, so a failure names the tile.
            assertEquals(label, "com.galnebex.app.$cls", started.component?.className)
            // Two tiles open the same cutout screen; the ID-photo tile is told apart by its
            // presetSpec extra.
            if (label == "证件照") assertEquals("ONE", started.getStringExtra("presetSpec"))
        }
        act.window.decorView.findViewsWithText(ArrayList<View>().also { found = it }, "我的", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found[0].performClick()
        assertEquals("com.galnebex.app.MineActivity", shadowOf(act).nextStartedActivity.component?.className)
        act.window.decorView.findViewsWithText(ArrayList<View>().also { found = it }, "设置", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found[0].performClick(); idle()
        (dialog() as AlertDialog).listView.let { it.performItemClick(it.getChildAt(0), 0, 0L) }
        assertEquals("com.galnebex.app.SettingsActivity", shadowOf(act).nextStartedActivity.component?.className)
        b.tvScan.performClick()
        assertEquals("com.galnebex.app.scan.ScanCaptureActivity", shadowOf(act).nextStartedActivity.component?.className)
        find(b.expandPanel, "相册修图")!!.performClick()
        // Photo editing starts the system picker, so only the intent's action is checked.
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, shadowOf(act).nextStartedActivity.action)
    }

    @Test
    fun theMemberLineFollowsTheMemberState() {
        // Logging in as a guest needs the local server; the 600 ms wait lets the reply arrive.
        server.LocalServer.ensureStarted()
        MemberPay.guestLogin { _, _ -> }; Launch.settle(600)
        // a paid order of this account, as only a test may make one
        val c = java.net.URL("http://127.0.0.1:18080/api/order/create").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Authorization", "Bearer ${MemberPay.getToken()}")
        c.outputStream.use { it.write("{\"planId\":\"member_year\"}".toByteArray()) }
        val id = org.json.JSONObject(c.inputStream.bufferedReader().readText()).getJSONObject("order").getString("id")
        server.AppApi.orders.getValue(id).status = "paid"
        // Pausing and resuming makes the activity read the member state again.
        controller.pause().resume(); Launch.settle(600)
        assertTrue(b.tvMember.text.startsWith("✅ 会员"))
        assertEquals("续费会员", b.btnMember.text)
        MemberPay.logout(); idle()
        assertEquals(act.getString(R.string.member_price_hint), b.tvMember.text)
    }

    @Test
    fun buyingFromTheMainScreenEndsUnpaid() {
        MemberPay.logout()
        // Each pair is a payment channel and the toast it must end with; neither completes a
        // purchase, so the state stays inactive.
        for ((channel, said) in listOf("微信支付" to "请先安装微信", "支付宝支付" to "请先微信登录")) {
            b.btnMember.performClick(); idle()
            val list = (dialog() as AlertDialog).listView
            // The buy dialog lists exactly two channels, found by prefix rather than by position.
            assertEquals(2, list.count)
            val k = (0 until list.count).first { list.getItemAtPosition(it).toString().startsWith(channel) }
            list.performItemClick(list.getChildAt(k), k, k.toLong()); idle()
            assertEquals(said, ShadowToast.getTextOfLatestToast())
        }
        assertFalse(MemberPay.state.active)
        assertEquals(act.getString(R.string.member_price_hint), b.tvMember.text)
    }
}
