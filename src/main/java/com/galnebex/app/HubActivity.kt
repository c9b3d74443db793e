/*
 * Shows one list screen picked by the "kind" extra: liked, favorited, history, viewed authors,
 * notices or feedback. onCreate builds a title and a scrolling column, and load then fetches JSON
 * through WorksApi on the IO dispatcher. Each entry becomes a title/detail string pair, and each
 * pair is shown as a card back on the main thread. For feedback there is also an input form, which
 * calls load again after a successful submit.
 */
package com.galnebex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.galnebex.app.works.WorksApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 作品互动 / 消息 / 反馈统一页面，按 intent 的 "kind" 决定展示内容。
 */
class HubActivity : AppCompatActivity() {

    /**
     * Set in onCreate before load runs, and rebuilt by every load call.
     */
    private lateinit var box: LinearLayout
    private var kind = ""

    companion object {
        /**
         * Both tables use the same kind keys, and their texts are computed once when the class is
         * initialized.
         */
        private val TITLE = mapOf(
            "liked" to L10n.t("我点赞的作品"),
            "favorited" to L10n.t("我收藏的作品"),
            "history" to L10n.t("浏览历史"),
            "authors" to L10n.t("看过的人"),
            "notices" to L10n.t("我的消息"),
            "feedback" to L10n.t("反馈与帮助"),
        )
        private val EMPTY = mapOf(
            "liked" to L10n.t("还没有点赞过作品"),
            "favorited" to L10n.t("还没有收藏作品"),
            "history" to L10n.t("暂无浏览记录（90天后自动清除）"),
            "authors" to L10n.t("还没有看过其他上传者的作品"),
            "notices" to L10n.t("暂无消息"),
            "feedback" to L10n.t("还没有提交过反馈"),
        )

        /**
         * The kind should be a key of TITLE; any other value gets the fallback title and an empty
         * list.
         */
        fun start(from: Activity, kind: String) {
            from.startActivity(Intent(from, HubActivity::class.java).putExtra("kind", kind))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to "liked".
        kind = intent.getStringExtra("kind") ?: "liked"
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#F5F7F9")) }
        root.addView(TextView(this).apply {
            text = TITLE[kind] ?: L10n.t("互动中心"); textSize = 18f; setTextColor(Color.parseColor("#1A2028"))
            setPadding(dp(18), dp(16), dp(18), dp(12))
            gravity = android.view.Gravity.CENTER_VERTICAL
        })
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Width -1 matches the parent and height 0 with weight 1, so the scroll view fills the
        // height left under the title.
        root.addView(ScrollView(this).apply { addView(box) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        load()
    }

    private fun load() {
        val tk = MemberPay.getToken()
        // Only feedback may load without a token, so the tk!! calls below depend on this early
        // return.
        if (tk == null && kind != "feedback") { box.addView(tv(L10n.t("请先登录后再查看"))) ; return }
        lifecycleScope.launch {
        // A null result means a WorksApi call returned null, and it is later shown with the same
        // empty text as an empty list.
        val rows: List<Pair<String, String>>? = withContext(Dispatchers.IO) {
            when (kind) {
                "liked", "favorited" -> {
                    val res = WorksApi.myInteractions(tk!!) ?: return@withContext null
                    // The response holds both arrays, and the kind picks which one to read.
                    parseWorks(res.optJSONArray(if (kind == "liked") "liked" else "favorited"))
                }
                "history" -> {
                    val res = WorksApi.history(tk!!) ?: return@withContext null
                    parseWorks(res.optJSONArray("works"))
                }
                "authors" -> {
                    val res = WorksApi.viewedAuthors(tk!!) ?: return@withContext null
                    // A non-object entry maps to an empty pair here, so unlike parseWorks it still
                    // makes a blank card.
                    val arr = res.optJSONArray("authors") ?: return@withContext emptyList()
                    (0 until arr.length()).map { i ->
                        val o = arr.optJSONObject(i) ?: return@map "" to ""
                        (L10n.t("上传者 ") + o.optString("uid").take(12)) to (L10n.t("看过 ") + o.optInt("count") + L10n.t(" 次作品"))
                    }
                }
                "notices" -> {
                    val res = WorksApi.notices(tk!!) ?: return@withContext null
                    val arr = res.optJSONArray("notices") ?: return@withContext emptyList()
                    (0 until arr.length()).map { i ->
                        val o = arr.optJSONObject(i) ?: return@map "" to ""
                        val tag = if (o.optString("type") == "fan") L10n.t("粉丝") else L10n.t("系统通知")
                        "$tag · ${time(o.optLong("at"))}" to o.optString("text")
                    }
                }
                "feedback" -> {
                    // A guest gets a single row with an empty title, and the form is still added
                    // above it.
                    if (tk == null) return@withContext listOf("" to L10n.t("请先登录后再查看我的反馈"))
                    val res = WorksApi.myFeedbacks(tk) ?: return@withContext null
                    val arr = res.optJSONArray("feedbacks") ?: return@withContext emptyList()
                    (0 until arr.length()).map { i ->
                        val o = arr.optJSONObject(i) ?: return@map "" to ""
                        "[${o.optString("status")}] ${time(o.optLong("at"))}" to o.optString("text")
                    }
                }
                else -> emptyList()
            }
        }
        // Clearing first lets a reload after a feedback submit replace the old form and cards, not
        // add to them.
        box.removeAllViews()
        if (kind == "feedback") addFeedbackForm()
        if (rows == null || rows.isEmpty()) { box.addView(tv(EMPTY[kind] ?: L10n.t("暂无数据"))) }
        else rows.forEach { (a, b) -> box.addView(card(a, b)) }
    }
    }

    private fun parseWorks(arr: JSONArray?): List<Pair<String, String>> {
        if (arr == null) return emptyList()
        // Non-object entries are dropped, so the list can be shorter than the array.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val title = o.optString("title").ifBlank { L10n.t("未命名作品") }
            // For example, score 87, 3 likes and 1 favorite give "系统评分 87 · ♥3 · ★1". Only entries
            // with a viewedAt key, such as history items, get the viewed time added.
            val sub = "系统评分 ${o.optInt("score")} · ♥${o.optInt("likes")} · ★${o.optInt("favorites")}" +
                (if (o.has("viewedAt")) " · 看过 ${time(o.optLong("viewedAt"))}" else "")
            title to sub
        }
    }

    private fun addFeedbackForm() {
        val inp = EditText(this).apply { hint = L10n.t("说说你的建议或遇到的问题（最多500字）"); minLines = 3; setTextColor(Color.parseColor("#1A2028")); setBackgroundColor(Color.WHITE); setPadding(dp(12), dp(10), dp(12), dp(10)) }
        val btn = Button(this).apply { text = L10n.t("提交反馈") }
        btn.setOnClickListener {
            val t = inp.text.toString().trim()
            // The length is checked after trimming, so "abc  " counts as 3 and is rejected.
            if (t.length < 4) { toast(L10n.t("请至少输入4个字")); return@setOnClickListener }
            lifecycleScope.launch {
                // The token is read again at click time and may be null for a guest.
                val res = withContext(Dispatchers.IO) { WorksApi.sendFeedback(MemberPay.getToken(), t, "") }
                toast(if (res?.optBoolean("ok") == true) L10n.t("已提交，感谢反馈") else L10n.t("提交失败，请稍后重试"))
                // Only a reply with ok set to true clears the input and reloads the list.
                if (res?.optBoolean("ok") == true) { inp.setText(""); load() }
            }
        }
        box.addView(inp); box.addView(btn)
        box.addView(tv(L10n.t("反馈直达：feedback@support.example（示例工作室）")))
    }

    private fun card(a: String, b: String) = TextView(this).apply {
        text = "$a\n$b"; textSize = 14f; setTextColor(Color.parseColor("#2C2C2A")); setBackgroundColor(Color.WHITE)
        setPadding(dp(16), dp(14), dp(16), dp(14))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) }
    }
    private fun tv(s: String) = TextView(this).apply { text = s; textSize = 14f; setTextColor(Color.parseColor("#7D8894")); setPadding(dp(18), dp(20), dp(18), dp(20)); gravity = android.view.Gravity.CENTER }
    /**
     * optLong gives 0 for a missing key, so a missing time shows a dash. Otherwise it is local
     * month-day and hour:minute, e.g. "03-07 14:05".
     */
    private fun time(ms: Long) = if (ms <= 0) "—" else SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(ms))
    /**
     * For example, at density 2.0, dp(18) is 36 pixels, and fractions are cut off by toInt.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
