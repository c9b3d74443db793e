/*
 * Lets the user pick a photo, run face restoration on it in the background, compare the original
 * with the result, and save the result as a PNG to the gallery. A single-thread executor runs
 * model init, each repair and the recycling of replaced source bitmaps in the order they were
 * queued. So a repair cannot start before init has ended, and an old source is freed only after
 * earlier repairs that read it. The source and result fields are only read and written on the UI
 * thread. Background results are checked against the current source by identity before they are
 * used.
 */
package com.galnebex.app.portraitfix

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.galnebex.app.L10n
import com.galnebex.app.superres.BeforeAfterView

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class PortraitFixActivity : AppCompatActivity() {

    private lateinit var engine: GfpganRestorer
    /**
     * Having a single thread is what orders the work: init runs first, and each repair and recycle
     * runs after every task queued before it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private lateinit var compareView: BeforeAfterView
    private lateinit var tvStatus: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnRun: Button
    private lateinit var btnSave: Button
    private lateinit var picker: ActivityResultLauncher<String>

    /**
     * The photo currently picked. Background tasks keep their own reference to it and compare it
     * with `===` to tell whether it has since been replaced.
     */
    private var srcBitmap: Bitmap? = null
    /**
     * Output owned by this screen. It is recycled whenever a new photo or a new result replaces
     * it.
     */
    private var resultBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = L10n.t("人像修复")
        engine = GfpganRestorer(this)

        // ---- UI ----
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF121614.toInt())
            // Converts 16 dp to pixels. At density 2.0 this gives 32 px.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }

        tvStatus = TextView(this).apply {
            text = L10n.t("正在准备模型（首次使用需下载 85MB，建议 WiFi）…")
            setTextColor(0xFFC9D6D2.toInt()); textSize = 14f
            setPadding(0, 0, 0, (12 * resources.displayMetrics.density).toInt())
        }
        root.addView(tvStatus)

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        root.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        compareView = BeforeAfterView(this).apply {
            // A height of 0 with weight 1 gives the compare view all vertical space the other rows
            // leave over.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        root.addView(compareView)

        val hint = TextView(this).apply {
            text = L10n.t("左：原图　右：修复后　·　拖动中间分割线对比")
            setTextColor(0xFF8FA09A.toInt()); textSize = 12f; gravity = Gravity.CENTER
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, (12 * resources.displayMetrics.density).toInt())
        }
        root.addView(hint)

        val btnPick = Button(this).apply { text = L10n.t("选择人像照片") }
        // Enabled in two places: after a pick when the engine is available, and when init ends
        // with a photo already chosen.
        btnRun = Button(this).apply { text = L10n.t("开始修复"); isEnabled = false }
        btnSave = Button(this).apply { text = L10n.t("保存到相册"); isEnabled = false }
        val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            addView(btnPick, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(btnRun, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(btnSave, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        root.addView(btnRow)
        setContentView(root)

        // 选图
        picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri == null) return@registerForActivityResult
            // An exception, a null stream or undecodable data all end up as a null bitmap.
            val bmp = runCatching {
                contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            if (bmp == null) { toast(L10n.t("读取失败")); return@registerForActivityResult }
            // The old source is recycled on the executor, after any repair still reading it.
            srcBitmap?.let { old -> executor.execute { old.recycle() } }
            srcBitmap = bmp
            resultBitmap?.recycle(); resultBitmap = null
            btnRun.isEnabled = engine.available
            btnSave.isEnabled = false
            // 先显示原图，保留对比框
            compareView.setImages(bmp, bmp)
            tvStatus.text = "已选 ${bmp.width}×${bmp.height} · " + (if (engine.available) "点「开始修复」" else L10n.t("模型尚未就绪"))
        }
        btnPick.setOnClickListener { picker.launch("image/*") }
        btnRun.setOnClickListener { runFix() }
        btnSave.setOnClickListener { saveResult() }

        // 初始化模型（后台）
        tvStatus.postDelayed(object : Runnable {
            override fun run() {
                // This polls every 200 ms until init has ended: the model is ready or initError
                // is set. Progress is shown once it is above zero.
                if (engine.available || engine.initError != null) return
                // downloadProgress is treated as a fraction: 0.42 is shown as 42%.
                if (engine.downloadProgress > 0f) tvStatus.text = String.format(L10n.t("下载修复模型 %s%%（仅首次）"), (engine.downloadProgress * 100).toInt())
                progress.progress = (engine.downloadProgress * 100).toInt()
                tvStatus.postDelayed(this, 200)
            }
        }, 200)
        // Queued before any repair can be queued, so later repairs on this executor wait for init.
        executor.execute {
            engine.init()
            runOnUiThread {
                progress.progress = 100
                if (engine.available) { tvStatus.text = L10n.t("模型就绪 · 选一张人像照片"); btnRun.isEnabled = (srcBitmap != null) }
                else { tvStatus.text = String.format(L10n.t("模型加载失败：%s"), engine.initError); btnRun.isEnabled = false }
            }
        }
    }

    /**
     * Runs one repair of the current source. Both buttons stay disabled until the result comes
     * back on the UI thread.
     */
    private fun runFix() {
        val src = srcBitmap ?: return
        btnRun.isEnabled = false; btnSave.isEnabled = false
        tvStatus.text = L10n.t("正在检测人脸并修复…（约几秒到几十秒）")
        executor.execute {
            // Progress messages from restoreAll are shown only while src is still the picked
            // photo.
            val out = engine.restoreAll(src) { msg -> runOnUiThread { if (src === srcBitmap) tvStatus.text = msg } }
            runOnUiThread {
                // A result for a photo that has since been replaced is dropped.
                if (src !== srcBitmap) { out?.recycle(); return@runOnUiThread }
                if (out != null) {
                    resultBitmap?.recycle(); resultBitmap = out
                    compareView.setImages(src, out)
                    tvStatus.text = L10n.t("完成 · 拖动分割线对比效果")
                    btnSave.isEnabled = true
                } else {
                    // A null output is reported with engine.initError if set, otherwise with a
                    // generic message.
                    tvStatus.text = "修复失败：" + (engine.initError ?: L10n.t("未知错误"))
                }
                btnRun.isEnabled = true
            }
        }
    }

    private fun saveResult() {
        val bmp = resultBitmap ?: return
        // The timestamp only has second resolution, so two saves in the same second get the same
        // display name.
        val name = String.format(L10n.t("摆拍王修复_%s.png"), SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()))
        val uri = saveToGallery(bmp, name)
        toast(L10n.t(if (uri != null) "已存到相册 Pictures/摆拍王修复" else "保存失败"))
    }

    /**
     * Returns the saved image's Uri, or null if any step fails. Any Throwable is caught and also
     * gives null.
     */
    private fun saveToGallery(bmp: Bitmap, name: String): Uri? { return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, L10n.t("Pictures/摆拍王修复"))
                // The entry is marked pending while bytes are written, and then cleared at 179 so
                // it becomes visible in the gallery.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // A failed insert or a missing output stream returns null before anything is written.
            val u = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return null
            (contentResolver.openOutputStream(u) ?: return null).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            cv.clear(); cv.put(MediaStore.Images.Media.IS_PENDING, 0)
            contentResolver.update(u, cv, null, null); u
        } else {
            // Below Android Q the file is written straight into the public Pictures folder, and
            // the folder is created if absent.
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), L10n.t("摆拍王修复"))
            dir.mkdirs(); val f = File(dir, name)
            FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Returns a file Uri rather than a content Uri on this path.
            Uri.fromFile(f)
        }
    } catch (_: Throwable) { null } }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown(); engine.close()
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    companion object {
        /**
         * Launches this screen with an explicit intent that carries no extras.
         */
        fun start(activity: AppCompatActivity) =
            activity.startActivity(Intent(activity, PortraitFixActivity::class.java))
    }
}
