/*
 * Shows the user's profile screen: login state, membership status with expiry or free export
 * quota, and a set of rows and a generated grid that open other screens or show toasts. onCreate
 * inflates the layout and calls bindAll, which looks up the views, attaches every click handler
 * and then calls refresh. refresh reads MemberPay's token and state and rewrites the labels, so it
 * runs after login, guest login, logout and each membership refresh started in onResume. Every
 * stage catches Throwable so a failure is reported or silently dropped instead of closing the
 * screen.
 */
package com.galnebex.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.galnebex.app.invoice.InvoiceCaptureActivity
import com.galnebex.app.scan.FreeQuota
import com.galnebex.app.works.WorksActivity

/** 我的页。会员/登录接 MemberPay。 */
class MineActivity : androidx.appcompat.app.AppCompatActivity() {

    /**
     * Assigned only in bindAll; if that method fails before assigning them, refresh throws on
     * access and its catch hides the error, leaving the layout's default text.
     */
    private lateinit var tvName: TextView
    private lateinit var tvAccount: TextView
    private lateinit var tvAvatar: ImageView
    private lateinit var tvMemberStatus: TextView
    private lateinit var tvMemberExpire: TextView
    private lateinit var btnLogin: Button
    private lateinit var btnRenew: Button

    /**
     * Opens this screen from any activity with a plain explicit intent and no extras.
     */
    companion object { fun start(from: android.app.Activity) { from.startActivity(Intent(from, MineActivity::class.java)) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_mine)
            bindAll()
        } catch (t: Throwable) {
            // 崩溃上报 + 底部提示
            CrashReporter.report(this, "MineActivity.onCreate", t)
            // The toast is wrapped again because showing it can itself fail when the activity did
            // not finish starting.
            try { Toast.makeText(this, L10n.t("我的页加载异常：") + (t.message ?: t.javaClass.simpleName), Toast.LENGTH_LONG).show() } catch (_: Throwable) {}
        }
    }

    /**
     * refresh is called after this try/catch, so labels are refreshed even when binding fails
     * partway.
     */
    private fun bindAll() { try {

        tvName = findViewById(R.id.tvName)
        tvAccount = findViewById(R.id.tvAccount)
        tvAvatar = findViewById(R.id.tvAvatar)
        tvMemberStatus = findViewById(R.id.tvMemberStatus)
        tvMemberExpire = findViewById(R.id.tvMemberExpire)
        btnLogin = findViewById(R.id.btnLogin)
        btnRenew = findViewById(R.id.btnRenew)

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        btnLogin.setOnClickListener {
            // A non-null token counts as logged in; refresh also disables this button in that
            // case, so this check covers clicks before the first refresh.
            if (MemberPay.getToken() != null) { toast(L10n.t("已登录")); return@setOnClickListener }
            android.app.AlertDialog.Builder(this)
                .setTitle(L10n.t("选择登录方式"))
                .setItems(arrayOf(L10n.t("微信登录"), L10n.t("游客登录（无需微信）"))) { _, which ->
                    if (which == 0) {
                        // A false return means WeChat login cannot start here, so the user is
                        // pointed to guest login instead.
                        if (!MemberPay.startLogin()) toast(L10n.t("此环境不支持微信登录，请用游客登录"))
                    } else {
                        // refresh runs on both success and failure so the labels match whatever
                        // token MemberPay now holds.
                        MemberPay.guestLogin { ok, err -> toast(if (ok) L10n.t("游客登录成功") else (err ?: L10n.t("登录失败"))); refresh() }
                    }
                }
                .setNegativeButton(L10n.t("取消"), null)
                .show()
        }

        btnRenew.setOnClickListener {
            toast(L10n.t("请回主界面 ⚙ 里开通会员"))
        }

        findViewById<TextView>(R.id.rowWorks).setOnClickListener { WorksActivity.start(this) }
        findViewById<TextView>(R.id.rowInteractions).setOnClickListener { HubActivity.start(this, "liked") }
        // 功能网格（7 个入口）
        buildGrid()
        findViewById<TextView>(R.id.rowOrders).setOnClickListener { toast(L10n.t("订单记录可在支付记录里查看")) }
        findViewById<TextView>(R.id.rowSettings).setOnClickListener { SettingsActivity.start(this) }
        findViewById<TextView>(R.id.rowPrivacy).setOnClickListener { toast(L10n.t("所有照片仅存本机 · 未上传任何字节")) }
        findViewById<TextView>(R.id.rowAgreement).setOnClickListener { toast(L10n.t("用户协议与隐私政策：见下载页")) }
        findViewById<TextView>(R.id.rowAbout).setOnClickListener {
            // versionName can be null, and String.format then prints the text "null" in the toast.
            val v = packageManager.getPackageInfo(packageName, 0).versionName
            toast(String.format(L10n.t("摆拍王 %s · 端侧本地处理"), v))
        }
        // Clears the membership login, then redraws so the button is enabled again and the labels
        // show the logged-out text.
        findViewById<Button>(R.id.btnLogout).setOnClickListener {
            MemberPay.logout()
            toast(L10n.t("已退出登录"))
            refresh()
        }

        } catch (t: Throwable) {
            CrashReporter.report(this, "MineActivity.bindAll", t)
            toast(L10n.t("我的页加载异常：") + (t.message ?: t.javaClass.simpleName))
        }; refresh()
    }

    override fun onResume() {
        try { super.onResume()
            // The refresh callback redraws only after MemberPay has finished updating its state.
            MemberPay.refreshMember { refresh() }
        } catch (t: Throwable) { CrashReporter.report(this, "MineActivity.onResume", t) }
    }

    fun refresh() { try {
        // Login is judged only by the token; membership activity comes separately from
        // state.active, so both can differ.
        val logged = MemberPay.getToken() != null
        val st = MemberPay.state
        tvName.text = if (logged) L10n.t("摆拍王 用户") else L10n.t("未登录")
        tvAccount.text = if (logged) L10n.t("微信已绑定") else L10n.t("微信登录后可同步会员")
        // Tints the avatar to show login state: one color when logged in, another when not.
        tvAvatar.setColorFilter(Color.parseColor(if (logged) "#0E7A6B" else "#5B8FB0"))
        btnLogin.text = if (logged) L10n.t("已登录") else L10n.t("登录")
        btnLogin.isEnabled = !logged
        tvMemberStatus.text = if (st.active) L10n.t("✅ 会员已生效") else L10n.t("普通用户")
        // 免费额度（未开会员时显示）
        val quotaStr = if (st.active) "" else String.format(L10n.t("\n今日免水印导出：剩 %s 次（限文档，图片本来就无水印）"), FreeQuota.remaining(this))
        // Active members see the expiry date, or "-" when expiresAtText is null; other users see
        // the price line followed by the remaining free quota on a new line.
        tvMemberExpire.text = (if (st.active) String.format(L10n.t("有效期至 %s"), (st.expiresAtText ?: "-")) else L10n.t("会员 ¥1/年 · 去水印 + 全部功能")) + quotaStr
        btnRenew.text = if (st.active) L10n.t("续费会员") else L10n.t("开通会员 ¥1/年")
    } catch (_: Throwable) {} }

    /** 功能网格：每行 3 个入口。 */
    private fun buildGrid() {
        // Returns without building anything when the layout has no featureGrid.
        val grid = findViewById<android.widget.LinearLayout?>(R.id.featureGrid) ?: return
        // The middle string of each Triple is ignored when the cells are built; only the label and
        // action are used.
        val items = listOf(
            Triple(L10n.t("♥ 我点赞的"), "liked") { HubActivity.start(this, "liked") },
            Triple(L10n.t("★ 我收藏的"), "favorited") { HubActivity.start(this, "favorited") },
            Triple(L10n.t("◷ 浏览历史"), "history") { HubActivity.start(this, "history") },
            Triple(L10n.t("☺ 看过的人"), "authors") { HubActivity.start(this, "authors") },
            Triple(L10n.t("◉ 我的消息"), "notices") { HubActivity.start(this, "notices") },
            Triple(L10n.t("? 反馈帮助"), "feedback") { HubActivity.start(this, "feedback") },
            Triple(L10n.t("🧾 发票报销"), "invoice") { startActivity(Intent(this, InvoiceCaptureActivity::class.java)) },
        )
        val dp = resources.displayMetrics.density
        var row: android.widget.LinearLayout? = null
        items.forEachIndexed { i, (label, _, action) ->
            if (i % 3 == 0) {
                // A new row starts at indexes 0, 3 and 6, so the 7 items become rows of 3, 3 and
                // 1.
                row = android.widget.LinearLayout(this).apply { orientation = android.widget.LinearLayout.HORIZONTAL
                    layoutParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT) }
                grid.addView(row)
            }
            val cell = TextView(this).apply {
                text = label; textSize = 13f; setTextColor(Color.parseColor("#2C2C2A")); gravity = android.view.Gravity.CENTER
                setBackgroundResource(android.R.drawable.btn_default)
                // Zero width with weight 1 splits each row evenly; the lone last cell takes the
                // whole row. At density 2.0 a cell is 116 px tall with margins of 16, 20, 16 and 8
                // px.
                layoutParams = android.widget.LinearLayout.LayoutParams(0, (58 * dp).toInt(), 1f).apply {
                    setMargins((8 * dp).toInt(), (10 * dp).toInt(), (8 * dp).toInt(), (4 * dp).toInt())
                }
                setOnClickListener { action() }
            }
            // row is always set by this point because index 0 creates the first row.
            row?.addView(cell)
        }
    }

    /**
     * Short toast used by every message on this screen.
     */
    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
