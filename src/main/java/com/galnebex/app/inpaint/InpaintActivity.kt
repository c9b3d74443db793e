/*
 * Lets the user pick a photo, paint over the areas to remove, run them through InpaintEngine,
 * compare the original against the result with a draggable divider, and save the result as a PNG
 * in the gallery. Model setup, each inpaint run and the recycling of a replaced source bitmap all
 * run on one background thread, so they happen in the order they were queued. UI state changes
 * only in runOnUiThread blocks and view callbacks. A polling loop on tvStatus shows download
 * progress until engine.init() ends, and the run button is enabled only once both the model and a
 * photo are ready.
 */
package com.galnebex.app.inpaint

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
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
import android.widget.ScrollView
import android.widget.SeekBar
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
 * 去水印/去杂物：删除照片上的水印、杂物——
 * 手指涂抹遮罩 → 修复 → 拖拽分割线前后对比 → 保存到相册。
 */
class InpaintActivity : AppCompatActivity() {

    private lateinit var maskView: MaskView
    private lateinit var compareView: BeforeAfterView
    private lateinit var tvStatus: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnRun: Button
    private lateinit var btnSave: Button

    private lateinit var engine: InpaintEngine
    /**
     * Being single-threaded, this executor queues a recycle of the old source behind any inpaint
     * already submitted, so that inpaint never reads a recycled bitmap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var picker: ActivityResultLauncher<String>

    /**
     * srcBitmap and resultBitmap are read and written on the UI thread; maskBitmap is written only
     * from executor tasks.
     */
    private var srcBitmap: Bitmap? = null
    private var maskBitmap: Bitmap? = null
    private var resultBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = L10n.t("去水印 / 去杂物")
        engine = InpaintEngine(this)

        // Converts dp to pixels, dropping the fraction: at density 2.75, dp(16) is 44.
        val dp = { v: Int -> (v * resources.displayMetrics.density).toInt() }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF121614.toInt())
            setPadding(dp(16), dp(12), dp(16), dp(16))
        }

        tvStatus = TextView(this).apply {
            text = L10n.t("正在准备修复模型（首次需下载 62MB，建议 WiFi）…")
            setTextColor(0xFFC9D6D2.toInt()); textSize = 14f; setPadding(0, 0, 0, dp(10))
        }
        root.addView(tvStatus)

        // The bar runs from 0 to 100 because downloadProgress, a fraction, is multiplied by 100
        // before it is shown.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        root.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // 涂抹画布（黑底，先空着）
        maskView = MaskView(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300))
            setBackgroundColor(Color.BLACK)
        }
        root.addView(maskView)

        root.addView(TextView(this).apply {
            text = L10n.t("用手指涂抹要去除的水印/杂物（青色区域）")
            setTextColor(0xFF8FA09A.toInt()); textSize = 12f; gravity = Gravity.CENTER; setPadding(0, dp(6), 0, dp(6))
        })

        // 笔刷大小
        val seek = SeekBar(this).apply { max = 80; progress = 32 }
        root.addView(seek, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(TextView(this).apply {
            text = L10n.t("笔刷大小")
            setTextColor(0xFF8FA09A.toInt()); textSize = 11f; gravity = Gravity.CENTER
        })
        // The listener is attached after progress is set to 32, so that starting value is never
        // passed to maskView. Values below 8 are raised to 8, so moving the bar to 3 gives a brush
        // size of 8.
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, f: Boolean) { maskView.setBrushSize(maxOf(8f, p.toFloat())) }
            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        })

        // 前后对比
        compareView = BeforeAfterView(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(240))
        }
        root.addView(compareView)

        // 操作按钮
        val btnPick = Button(this).apply { text = L10n.t("选择照片") }
        val btnClear = Button(this).apply { text = L10n.t("清除涂抹") }
        // The run button starts disabled. It is enabled either by the picker callback or by the
        // init completion handler, whichever finds both a model and a photo.
        btnRun = Button(this).apply { text = L10n.t("开始去除"); isEnabled = false }
        btnSave = Button(this).apply { text = L10n.t("保存"); isEnabled = false }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(btnPick, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(btnClear, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(btnRun, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(btnSave, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })

        val scroll = ScrollView(this).apply { addView(root) }
        setContentView(scroll)

        picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri == null) return@registerForActivityResult
            // A decode that throws and one that returns null are handled the same way: both leave
            // bmp null, which shows the read-failed toast.
            val bmp = runCatching {
                contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
            }.getOrNull()
            if (bmp == null) { toast(L10n.t("读取失败")); return@registerForActivityResult }
            // The old source and its result belong to the previous photo, so both are recycled;
            // the source on the executor, after any inpaint still reading it.
            srcBitmap?.let { old -> executor.execute { old.recycle() } }; srcBitmap = bmp
            resultBitmap?.recycle(); resultBitmap = null
            maskView.setBitmap(bmp)
            // Both sides start as the same bitmap, so the comparison shows no difference until a
            // result replaces the right side.
            compareView.setImages(bmp, bmp)
            btnRun.isEnabled = engine.available
            // A result belongs to the previous photo, so saving stays off until a new run
            // finishes.
            btnSave.isEnabled = false
            tvStatus.text = "已选 ${bmp.width}×${bmp.height} · " +
                    (if (engine.available) "涂抹后点「开始去除」" else L10n.t("模型尚未就绪"))
        }
        btnPick.setOnClickListener { picker.launch("image/*") }
        btnClear.setOnClickListener { maskView.clearMask(); toast(L10n.t("已清除涂抹")) }
        btnRun.setOnClickListener { runInpaint() }
        btnSave.setOnClickListener { saveResult() }

        // 模型下载期间每 200ms 刷新进度
        tvStatus.postDelayed(object : Runnable {
            override fun run() {
                // Rescheduling goes on until init has ended (a ready model or an initError); a tick
                // that sees zero progress shows nothing yet.
                if (!engine.available && engine.initError == null) {
                    // downloadProgress is a fraction: 0.437 is shown as 43.
                    if (engine.downloadProgress > 0f) {
                        tvStatus.text = String.format(L10n.t("下载修复模型 %s%%（仅首次）"), (engine.downloadProgress * 100).toInt())
                        progress.progress = (engine.downloadProgress * 100).toInt()
                    }
                    tvStatus.postDelayed(this, 200)
                }
            }
        }, 200)

        // engine.init() is queued first, so any inpaint queued later runs only after the model is
        // set up.
        executor.execute {
            engine.init()
            runOnUiThread {
                // The bar is filled whether loading succeeded or failed, because the polling loop
                // stops at the same time and makes no further updates.
                progress.progress = 100
                if (!engine.available) {
                    tvStatus.text = String.format(L10n.t("模型加载失败：%s"), engine.initError)
                    btnRun.isEnabled = false
                } else {
                    tvStatus.text = L10n.t("模型就绪 · 选一张照片")
                    // The button is enabled only if a photo was picked while the model was still
                    // loading.
                    btnRun.isEnabled = srcBitmap != null
                }
            }
        }
    }

    private fun runInpaint() {
        val src = srcBitmap ?: return
        if (!maskView.hasMask()) { toast(L10n.t("请先用手指涂抹要去除的区域")); return }
        // Both buttons are disabled so a second run can't be queued while this one is working.
        btnRun.isEnabled = false; btnSave.isEnabled = false
        tvStatus.text = L10n.t("正在去除…（约几秒）")
        executor.execute {
            // Runs on the executor thread. A null mask leaves out null, which leads to the failure
            // message.
            val mask = maskView.getMask()
            // The previous mask is recycled on this same thread, which is the only place
            // maskBitmap is assigned.
            maskBitmap?.recycle(); maskBitmap = mask
            val out = mask?.let { engine.inpaint(src, it) }
            runOnUiThread {
                // A result for a photo that has since been replaced is dropped.
                if (src !== srcBitmap) { out?.recycle(); return@runOnUiThread }
                if (out != null) {
                    resultBitmap?.recycle(); resultBitmap = out
                    compareView.setImages(src, out)
                    tvStatus.text = L10n.t("完成 · 左原图右结果，拖动分割线对比")
                    btnSave.isEnabled = true
                } else {
                    // If initError is null, the reason shown is the localized unknown-error text.
                    tvStatus.text = "去除失败：" + (engine.initError ?: L10n.t("未知错误"))
                }
                // Not reached when the result was stale; in that case the picker callback has
                // already set this button for the new photo.
                btnRun.isEnabled = true
            }
        }
    }

    /**
     * Compression and writing run on the UI thread, before the toast reports the outcome.
     */
    private fun saveResult() {
        val out = resultBitmap ?: return
        // The timestamp goes down to the second, so two saves in the same second get the same
        // name.
        val fileName = String.format(L10n.t("摆拍王去水印_%s.png"),
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()))
        val saved = saveToGallery(out, fileName)
        if (saved != null) toast(L10n.t("已存到相册 Pictures/摆拍王去水印")) else toast(L10n.t("保存失败"))
    }

    /**
     * Any exception while saving turns into null, which the caller reports as a failed save.
     */
    private fun saveToGallery(bmp: Bitmap, name: String): Uri? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, L10n.t("Pictures/摆拍王去水印"))
                // IS_PENDING marks the entry as still being written. It is cleared once the PNG
                // has been written to the stream.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                ?: return@runCatching null
            val stream = contentResolver.openOutputStream(uri) ?: return@runCatching null
            stream.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            cv.clear(); cv.put(MediaStore.Images.Media.IS_PENDING, 0)
            contentResolver.update(uri, cv, null, null)
            uri
        } else {
            // On older versions the file is written straight into the public Pictures directory.
            // If the directory can't be created, FileOutputStream throws, and runCatching catches
            // it.
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), L10n.t("摆拍王去水印"))
            dir.mkdirs()
            val f = File(dir, name)
            FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The caller checks only whether this is null and never uses the Uri itself.
            Uri.fromFile(f)
        }
    }.getOrNull()

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    /**
     * shutdown refuses new tasks, while tasks already queued still run.
     */
    override fun onDestroy() { super.onDestroy(); executor.shutdown(); engine.close() }
    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    companion object {
        /**
         * Opens this screen from another activity without passing extras.
         */
        fun start(activity: AppCompatActivity) = activity.startActivity(Intent(activity, InpaintActivity::class.java))
    }
}
