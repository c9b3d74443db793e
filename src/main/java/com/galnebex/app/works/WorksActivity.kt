/*
 * Shows works in a two-column grid under two tabs, opens a detail dialog with actions for each
 * work, and takes a picked or passed-in photo through a preview dialog to upload. onCreate builds
 * the tab row and calls load, which fetches on IO and then renders; tab clicks change the shared
 * tab field, then restyle and reload. Photos from the EXTRA_PHOTO path and from the picker result
 * both enter pickedForUpload. The tab field also picks the empty text and the notice line, and
 * decides whether removal is offered.
 */
package com.galnebex.app.works

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.galnebex.app.L10n
import com.galnebex.app.MemberPay
import com.galnebex.app.PhotoReview
import com.galnebex.app.databinding.ActivityWorksBinding
import com.galnebex.app.databinding.DialogWorkUploadBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File

/** 作品广场：精选 / 我的作品两个 tab，作品网格、详情互动与上传（相册或编辑页带来的照片）。 */
class WorksActivity : AppCompatActivity() {

    /** 上传内容：去掉元数据重新编码的 JPEG、预览图和系统评分。 */
    class UploadInfo(val jpeg: ByteArray, val preview: Bitmap, val score: Int)

    companion object {
        private const val EXTRA_PHOTO = "photo_path"
        private const val REQ_PICK = 7301
        /**
         * Longest side an upload decode aims for: decodeAndStrip keeps halving by powers of two
         * only while the halved side stays at or above this value.
         */
        private const val MAX_SIDE = 1600

        fun start(from: Activity) { from.startActivity(Intent(from, WorksActivity::class.java)) }

        fun startWithPhoto(from: Activity, path: String) {
            from.startActivity(Intent(from, WorksActivity::class.java).putExtra(EXTRA_PHOTO, path))
        }
    }

    private lateinit var b: ActivityWorksBinding
    /**
     * Key of the selected tab. styleTabs matches it against each tab view's tag, and load,
     * renderGrid and the detail dialog branch on it.
     */
    internal var tab = "featured"
    private val tabs = listOf("featured" to "精选", "mine" to "我的作品")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityWorksBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }
        b.btnUpload.text = L10n.t("上传作品")
        b.btnUpload.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_PICK)
        }
        // Each tab is a TextView with width 0 and weight 1, so the tabs share the row evenly; its
        // tag is the key that styleTabs compares.
        tabs.forEach { (key, label) ->
            b.tabRow.addView(TextView(this).apply {
                text = L10n.t(label); textSize = 15f; gravity = Gravity.CENTER; tag = key
                setPadding(dp(12), dp(10), dp(12), dp(10))
                setOnClickListener { tab = key; styleTabs(); load() }
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        styleTabs()
        load()
        intent.getStringExtra(EXTRA_PHOTO)?.let { path -> pickedForUpload(Uri.fromFile(File(path))) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && uri != null) pickedForUpload(uri)
    }

    private fun styleTabs() {
        for (i in 0 until b.tabRow.childCount) {
            val v = b.tabRow.getChildAt(i) as TextView
            val on = v.tag == tab
            v.setTextColor(Color.parseColor(if (on) "#0E7A6B" else "#7D8894"))
            v.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * Fetches the list on the IO dispatcher and renders it back on lifecycleScope's main thread,
     * so the work stops if the activity is destroyed.
     */
    internal fun load() {
        lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) { loadWorkList(this@WorksActivity) }
            renderGridStep(this@WorksActivity, list)
            // tab is checked after the fetch returns, so a tab switch during the fetch decides
            // whether the notice line shows; rankLine also runs on IO.
            if (tab == "mine") {
                b.tvNotice.text = withContext(Dispatchers.IO) { rankLine(list) }
                b.tvNotice.visibility = View.VISIBLE
            } else b.tvNotice.visibility = View.GONE
        }
    }

    internal fun renderGrid(list: List<WorksApi.Work>) {
        b.grid.removeAllViews()
        // Without a token, the mine tab's empty text asks for login; otherwise it says there are
        // no works. The text is set every time but shown only for an empty list.
        b.tvEmpty.text = L10n.t(if (tab == "mine" && MemberPay.getToken() == null) "请先登录" else "还没有作品")
        b.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        var row: LinearLayout? = null
        list.forEachIndexed { i, w ->
            if (i % 2 == 0) row = LinearLayout(this).also { b.grid.addView(it, LinearLayout.LayoutParams(-1, -2)) }
            val iv = ImageView(this).apply {
                tag = w.id; scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(Color.parseColor("#DDE3E8"))
            }
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE); setPadding(dp(6), dp(6), dp(6), dp(6))
                addView(iv, LinearLayout.LayoutParams(-1, dp(150)))
                addView(TextView(this@WorksActivity).apply {
                    // A blank title shows a placeholder. The second line carries likes, favorites
                    // and score, plus a review marker while status is pending.
                    text = w.title.ifBlank { L10n.t("未命名作品") } + "\n" + "♥${w.likes} ★${w.favorites} · ${w.score}" +
                        (if (w.status == "pending") " · " + L10n.t("审核中") else "")
                    textSize = 13f; setTextColor(Color.parseColor("#1A2028"))
                })
                setOnClickListener { showDetailDialog(w) }
            }
            row?.addView(cell, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) })
            // Each image is fetched in its own coroutine, so the grid is laid out without waiting
            // for pictures.
            lifecycleScope.launch { loadCellImage(iv, w) }
        }
        // 奇数个作品时补一个空位，让最后一格不被拉宽
        if (list.size % 2 == 1) row?.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
    }

    /** 下载并解码作品图片，缩到网格大小；失败返回 null。 */
    internal fun decodeImage(w: WorksApi.Work): Bitmap? {
        // imageBytes blocks on the network, so this must run off the main thread; a failed
        // download returns null before any decoding.
        val bytes = WorksApi.imageBytes(w) ?: return null
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        var s = 1
        // Doubles s while one more halving keeps the longest side at or above 640. For a 3000 px
        // side, 1500 and 750 pass and 375 fails, so s is 4 and the grid gets about 750 px.
        while (maxOf(o.outWidth, o.outHeight) / (s * 2) >= 640) s *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = s })
    }

    /** 解码所选图片并重新编码为 JPEG（去掉 EXIF/定位等元数据），同时算出系统评分。 */
    internal suspend fun decodeAndStrip(uri: Uri): UploadInfo? = withContext(Dispatchers.IO) {
        try {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The stream is opened a second time because the bounds pass consumed the first one.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
            if (o.outWidth <= 0 || o.outHeight <= 0) return@withContext null
            var s = 1
            // Same halving as decodeImage, but against MAX_SIDE. For a 4000 px side, 2000 passes
            // and 1000 fails, so s is 2 and the decoded side is about 2000.
            while (maxOf(o.outWidth, o.outHeight) / (s * 2) >= MAX_SIDE) s *= 2
            val bmp = contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s })
            } ?: return@withContext null
            val out = ByteArrayOutputStream()
            // Re-encoding from pixels at quality 90 writes a new JPEG, so none of the source
            // file's metadata comes along.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
            UploadInfo(out.toByteArray(), bmp, PhotoReview.analyze(bmp).score)
        } catch (t: Throwable) {
            null
        }
    }

    private fun pickedForUpload(uri: Uri) {
        lifecycleScope.launch {
            val info = decodeUploadInfo(this@WorksActivity, uri)
            if (info == null) { toast(L10n.t("图片读取失败")); return@launch }
            val d = DialogWorkUploadBinding.inflate(layoutInflater)
            d.preview.setImageBitmap(info.preview)
            AlertDialog.Builder(this@WorksActivity)
                .setTitle(String.format(L10n.t("晒到作品广场 · 系统评分 %s"), info.score))
                .setView(d.root)
                .setPositiveButton(L10n.t("上传")) { _, _ ->
                    val title = d.etTitle.text.toString().trim()
                    lifecycleScope.launch {
                        val r = withContext(Dispatchers.IO) { uploadWork(title, info.score, info.jpeg) }
                        // A null reply or ok false shows the server's error text when it is
                        // non-blank. Failing that, it shows a login prompt when there is no token,
                        // and otherwise a generic failure.
                        if (r != null && r.optBoolean("ok")) {
                            toast(L10n.t("上传成功"))
                            tab = "mine"; styleTabs(); load()
                        } else toast(r?.optString("error")?.ifBlank { null } ?: L10n.t(if (MemberPay.getToken() == null) "请先登录" else "上传失败"))
                    }
                }
                .setNegativeButton(L10n.t("取消"), null)
                .show()
        }
    }

    private fun showDetailDialog(w: WorksApi.Work) {
        val tk = MemberPay.getToken()
        if (tk != null) lifecycleScope.launch { trackViewInBackground(tk, w) }
        val iv = ImageView(this).apply { adjustViewBounds = true; setBackgroundColor(Color.parseColor("#DDE3E8")); tag = w.id }
        lifecycleScope.launch { loadCellImage(iv, w) }
        // Order matters: onDetailAction reads indices 0 to 4 as like, favorite, comment, report
        // and remove. Remove is added only on the mine tab.
        val items = mutableListOf(L10n.t("♥ 点赞"), L10n.t("★ 收藏"), L10n.t("留言"), L10n.t("投诉"))
        if (tab == "mine") items.add(L10n.t("下架"))
        AlertDialog.Builder(this)
            .setTitle(w.title.ifBlank { L10n.t("未命名作品") } + " · ${w.score} · ♥${w.likes} ★${w.favorites}")
            .setView(iv)
            .setItems(items.toTypedArray()) { _, which -> onDetailAction(w, which) }
            .setNegativeButton(L10n.t("关闭"), null)
            .show()
    }

    private fun onDetailAction(w: WorksApi.Work, which: Int) {
        val t = MemberPay.getToken()
        when (which) {
            // Like and favorite need a token; the grid reloads after either reply, whether it
            // succeeded or not.
            0, 1 -> {
                if (t == null) { toast(L10n.t("请先登录")); return }
                lifecycleScope.launch {
                    val r = if (which == 0) likeRequest(t, w) else favoriteRequest(t, w)
                    // A null reply makes the safe call give null, which is not true, so a network
                    // failure also shows the failure toast.
                    toast(L10n.t(if (r?.optBoolean("ok") == true) (if (which == 0) "已点赞" else "已收藏") else "操作失败"))
                    load()
                }
            }
            2 -> {
                if (t == null) { toast(L10n.t("请先登录")); return }
                val et = EditText(this).apply { hint = L10n.t("说点什么") }
                AlertDialog.Builder(this).setTitle(L10n.t("留言")).setView(et)
                    .setPositiveButton(L10n.t("发送")) { _, _ -> lifecycleScope.launch { sendComment(t, w, et.text.toString().trim()) } }
                    .setNegativeButton(L10n.t("取消"), null).show()
            }
            3 -> {
                val reasons = arrayOf(L10n.t("色情低俗"), L10n.t("侵权盗图"), L10n.t("广告引流"), L10n.t("其他"))
                AlertDialog.Builder(this).setTitle(L10n.t("投诉原因"))
                    .setItems(reasons) { _, i -> lifecycleScope.launch { sendReport(w, reasons, i) } }
                    .setNegativeButton(L10n.t("取消"), null).show()
            }
            4 -> AlertDialog.Builder(this).setTitle(L10n.t("下架这张作品？"))
                .setPositiveButton(L10n.t("下架")) { _, _ -> lifecycleScope.launch { confirmRemove(w) } }
                .setNegativeButton(L10n.t("取消"), null).show()
        }
    }

    internal fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * Converts dp to pixels by truncation: 12 dp at density 2.625 is 31.5, stored as 31.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
