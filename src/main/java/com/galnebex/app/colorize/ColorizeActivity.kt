/*
 * Lets the user pick a photo, colorizes it with Colorizer, shows the original and the result in a
 * draggable BeforeAfterView, and saves the result as a PNG to the gallery. Engine work (init,
 * colorize, recycling of replaced source bitmaps) runs on one single-thread executor, so those
 * tasks run one at a time in the order they were submitted. Results come back to the main thread
 * through runOnUiThread. While init runs, a 200 ms poll shows download progress. srcBitmap and
 * resultBitmap are read and written only on the main thread.
 */
package com.galnebex.app.colorize

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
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

/**
 * 老照片上色：通过系统选择器选一张照片，用 Colorizer 上色；
 * 结果用可拖动对比视图展示，可存到相册。
 */
class ColorizeActivity : AppCompatActivity() {

    /**
     * Created in onCreate, initialised on the executor, closed in onDestroy.
     */
    private lateinit var engine: Colorizer
    private lateinit var compareView: BeforeAfterView
    private lateinit var tvStatus: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnRun: Button
    private lateinit var btnSave: Button

    /**
     * The photo the user picked. It is replaced, and later recycled, each time a new photo is
     * picked.
     */
    private var srcBitmap: Bitmap? = null
    /**
     * The colorized output for the current srcBitmap, or null until a run succeeds. It is recycled
     * whenever it is replaced or its source changes.
     */
    private var resultBitmap: Bitmap? = null
    /**
     * A single thread, so an old bitmap's recycle task queued in the picker runs only after any
     * colorize already queued that still reads it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var picker: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = L10n.t("老照片上色")
        engine = Colorizer(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF121614.toInt())
            // Converts dp to px, for example 16 dp at density 2.0 gives 32 px.
            val p = (16 * resources.displayMetrics.density).toInt()
            setPadding(p, p, p, p)
        }

        tvStatus = TextView(this).apply {
            text = L10n.t("正在准备上色模型（首次使用需下载 56MB，建议 WiFi）…")
            setTextColor(0xFFC9D6D2.toInt())
            textSize = 14f
            setPadding(0, 0, 0, (12 * resources.displayMetrics.density).toInt())
        }
        root.addView(tvStatus)

        // The horizontal style shows a determinate bar, filled from 0 to 100 by the poll and by
        // init completion.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
        }
        root.addView(progress, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        compareView = BeforeAfterView(this).apply {
            // A height of 0 with weight 1 makes the compare view take all vertical space left over
            // by the other rows.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        root.addView(compareView)

        // 操作提示
        root.addView(TextView(this).apply {
            text = L10n.t("左：原图　右：上色后　·　拖动中间分割线对比")
            setTextColor(0xFF8FA09A.toInt())
            textSize = 12f
            gravity = android.view.Gravity.CENTER
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0,
                (12 * resources.displayMetrics.density).toInt())
        })

        // 按钮行
        val btnPick = Button(this).apply { text = L10n.t("选择照片") }
        // Stays disabled until both a photo is picked and the engine is available, which are
        // checked in the picker callback and in init completion.
        btnRun = Button(this).apply {
            text = L10n.t("开始上色"); isEnabled = false
        }
        btnSave = Button(this).apply { text = L10n.t("保存到相册"); isEnabled = false }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            addView(btnPick, LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(btnRun, LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(btnSave, LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })

        setContentView(root)

        picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri ?: return@registerForActivityResult
            // A null stream, a failed decode and a thrown exception all end as a null bmp.
            val bmp = runCatching {
                contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            if (bmp == null) { toast(L10n.t("读取失败")); return@registerForActivityResult }
            // The new photo replaces the old source, and any earlier result belonged to that old
            // photo, so both are dropped; the old source is recycled on the executor, after any
            // colorize still reading it.
            srcBitmap?.let { old -> executor.execute { old.recycle() } }; srcBitmap = bmp
            resultBitmap?.recycle(); resultBitmap = null
            // If the model is not ready yet, init completion enables the button once it is.
            btnRun.isEnabled = engine.available
            btnSave.isEnabled = false
            // Both sides show the same bitmap until a colorize result exists.
            compareView.setImages(bmp, bmp)
            tvStatus.text = "已选 ${bmp.width}×${bmp.height} · " +
                if (engine.available) "点「开始上色」" else L10n.t("模型尚未就绪")
        }
        btnPick.setOnClickListener { picker.launch("image/*") }
        btnRun.setOnClickListener { runColorize() }
        btnSave.setOnClickListener { saveResult() }

        // 轮询下载进度
        tvStatus.postDelayed(object : Runnable {
            override fun run() {
                // Polling continues until init has ended (the model is available or initError is
                // set); progress is shown once it is above 0.
                if (!engine.available && engine.initError == null) {
                    // downloadProgress is treated as a fraction, so 0.375 shows 37%.
                    if (engine.downloadProgress > 0f) tvStatus.text = String.format(L10n.t("下载上色模型 %s%%（仅首次）"),
                        (engine.downloadProgress * 100).toInt())
                    progress.progress = (engine.downloadProgress * 100).toInt()
                    tvStatus.postDelayed(this, 200)
                }
            }
        }, 200)

        // 初始化引擎
        executor.execute {
            engine.init()
            runOnUiThread {
                // The bar is filled whether init succeeded or failed, which ends the progress
                // display.
                progress.progress = 100
                if (!engine.available) {
                    tvStatus.text = String.format(L10n.t("模型加载失败：%s"), engine.initError)
                    btnRun.isEnabled = false
                } else {
                    tvStatus.text = L10n.t("模型就绪 · 选一张照片")
                    // A photo may have been picked while init was still running.
                    btnRun.isEnabled = srcBitmap != null
                }
            }
        }
    }

    private fun runColorize() {
        // The captured src lets the callback detect that the photo was replaced while colorize was
        // running.
        val src = srcBitmap ?: return
        btnRun.isEnabled = false; btnSave.isEnabled = false
        tvStatus.text = L10n.t("正在上色…（约几秒）")
        executor.execute {
            // A null result is reported with engine.initError, or with a generic message if that
            // is null.
            val out = engine.colorize(src)
            runOnUiThread {
                // A result for a photo that has since been replaced is dropped.
                if (src !== srcBitmap) { out?.recycle(); return@runOnUiThread }
                if (out != null) {
                    resultBitmap?.recycle(); resultBitmap = out
                    compareView.setImages(src, out)
                    tvStatus.text = L10n.t("完成 · 拖动分割线对比效果")
                    btnSave.isEnabled = true
                } else {
                    tvStatus.text = "上色失败：" + (engine.initError ?: L10n.t("未知错误"))
                }
                // Re-enabled after success or failure, so the user can run again.
                btnRun.isEnabled = true
            }
        }
    }

    private fun saveResult() {
        val bmp = resultBitmap ?: return
        // The timestamp has one-second resolution, so two saves within the same second produce the
        // same display name.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val displayName = String.format(L10n.t("摆拍王上色_%s.png"), ts)
        val uri = saveToGallery(bmp, displayName)
        if (uri != null) toast(L10n.t("已存到相册 Pictures/摆拍王上色"))
        else toast(L10n.t("保存失败"))
    }

    /**
     * Returns the saved item's Uri, or null on any exception or a null insert or stream. On Q and
     * later it inserts a MediaStore row with IS_PENDING set to 1, writes the PNG, then clears
     * IS_PENDING so the image becomes visible. On older versions it writes a file into a subfolder
     * of the public Pictures directory.
     */
    private fun saveToGallery(bmp: Bitmap, displayName: String): Uri? {
        return runCatching {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                val values = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, displayName)
                    put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                        L10n.t("Pictures/摆拍王上色"))
                    put(android.provider.MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = contentResolver.insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching null
                val stream = contentResolver.openOutputStream(uri) ?: return@runCatching null
                stream.use {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                // Cleared so that the update changes only IS_PENDING and leaves the other columns
                // as inserted.
                values.clear()
                values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
                uri
            } else {
                @Suppress("DEPRECATION")
                val dir = File(android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_PICTURES), L10n.t("摆拍王上色")).apply { mkdirs() }
                val f = File(dir, displayName)
                FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                Uri.fromFile(f)
            }
        }.getOrNull()
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    override fun onDestroy() {
        super.onDestroy()
        // shutdown accepts no new tasks and does not wait for queued ones.
        executor.shutdown()
        engine.close()
    }

    /**
     * The action-bar up arrow enabled in onCreate simply closes this screen.
     */
    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    companion object {
        /**
         * A convenience launcher so callers need no Intent setup of their own.
         */
        fun start(activity: AppCompatActivity) {
            activity.startActivity(Intent(activity, ColorizeActivity::class.java))
        }
    }
}
