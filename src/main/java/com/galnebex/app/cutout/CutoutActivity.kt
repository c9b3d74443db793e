/*
 * Runs a screen that picks an image, passes it to CutoutEngine.cutout, and renders a preview from
 * the resulting Cut using the chosen background color and spec. A pick goes through the GetContent
 * launcher into loadAndCut, which decodes off the main thread, stores source and cut, then calls
 * schedulePreview. Every color, spec or seek change also ends in schedulePreview, which picks
 * flatten, sheet or idPhoto and swaps the result into preview. Repair mode stops rendering, shows
 * the subject over a checkerboard, and sends touches to CutoutEngine.repairStroke. The bitmaps
 * source, cut.subject, preview, repairBmp and checkerBmp are recycled here whenever they are
 * replaced.
 */
package com.galnebex.app.cutout

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.galnebex.app.L10n
import com.galnebex.app.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ✂️ 人像抠图页
 * 选图 → 抠图 → 背景色 / 证件照规格 → 实时预览 → 保存到相册。
 * 支持 🩹 修边：手指涂抹擦除或补回。
 */
class CutoutActivity : AppCompatActivity() {

    private lateinit var imgPreview: ImageView
    private lateinit var tvHint: TextView
    private lateinit var rowColor: LinearLayout
    private lateinit var rowSpec: LinearLayout
    private lateinit var boxAdjust: LinearLayout
    private lateinit var seekScale: SeekBar
    private lateinit var seekOffset: SeekBar

    private var source: Bitmap? = null
    /**
     * Result of the last successful cutout. Repair strokes work on its subject bitmap, and that
     * bitmap is recycled when a new cut replaces it.
     */
    private var cut: CutoutEngine.Cut? = null
    /**
     * Last rendered output, which save writes out. A new render recycles the old one only after
     * this field points at the new bitmap.
     */
    private var preview: Bitmap? = null
    /**
     * Null stands for a transparent background. FREE passes it through to flatten, while the
     * ID-photo and sheet renders use white instead.
     */
    private var bgColor: Int? = Color.WHITE
    private var spec: CutoutEngine.Spec = CutoutEngine.Spec.FREE
    /**
     * Spec taken from the launching intent. It is applied again after every new cutout, so a
     * preset page keeps its format.
     */
    private var presetSpec: CutoutEngine.Spec = CutoutEngine.Spec.FREE
    /**
     * Guards loadAndCut, so a second pick is ignored while a decode or cutout is running.
     */
    private var busy = false
    private var pendingPreview = false

    // ---- 🩹 修边 ----
    private var repairMode = false
    private var repairErase = true            // true=擦除（去掉抠烂的），false=补回
    private var repairBmp: Bitmap? = null     // 隔离的修边画布
    private var checkerBmp: Bitmap? = null    // 透明区格子底图

    /**
     * Opens the content picker for any image type. A cancelled pick delivers null and is ignored.
     */
    private val picker: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) loadAndCut(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cutout)

        // Matches the extra against enum names exactly, so "ONE" selects Spec.ONE but "one" does
        // not. A missing or unknown name falls back to FREE.
        spec = intent.getStringExtra("presetSpec")?.let { name ->
            CutoutEngine.Spec.values().firstOrNull { it.name == name }
        } ?: CutoutEngine.Spec.FREE
        presetSpec = spec

        imgPreview = findViewById(R.id.imgPreview)
        tvHint = findViewById(R.id.tvHint)
        rowColor = findViewById(R.id.rowColor)
        rowSpec = findViewById(R.id.rowSpec)
        boxAdjust = findViewById(R.id.boxAdjust)
        seekScale = findViewById(R.id.seekScale)
        seekOffset = findViewById(R.id.seekOffset)

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnPick).setOnClickListener { picker.launch("image/*") }
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }

        setupRepair()

        buildColorRow()
        buildSpecRow()

        // Only user drags trigger a render; programmatic progress changes are ignored.
        val seekListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, fromUser: Boolean) { if (fromUser) schedulePreview() }
            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        }
        seekScale.setOnSeekBarChangeListener(seekListener)
        seekOffset.setOnSeekBarChangeListener(seekListener)

        showHint(L10n.t("请选择一张人像照片"))
        // The picker opens right away, so the page starts by asking for an image.
        picker.launch("image/*")
    }

    /**
     * Rebuilds every swatch from scratch so the thicker highlight stroke follows bgColor. Each
     * click sets the color, rebuilds the row and renders again.
     */
    private fun buildColorRow() {
        rowColor.removeAllViews()
        for ((name, color) in CutoutEngine.BACKGROUNDS) {
            val swatch = View(this)
            val size = dp(38)
            val lp = LinearLayout.LayoutParams(size, size).apply { marginEnd = dp(12) }
            swatch.layoutParams = lp
            val gd = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // A null entry is the transparent choice and is painted as a dark gray disc.
                setColor(color ?: Color.parseColor("#3A3F46"))
                setStroke(dp(if (color == bgColor) 3 else 1), Color.parseColor(if (color == bgColor) "#AFA9EC" else "#5F5E5A"))
            }
            swatch.background = gd
            swatch.setOnClickListener {
                bgColor = color
                buildColorRow()
                schedulePreview()
            }
            rowColor.addView(swatch)
        }
        val tag = TextView(this).apply {
            // The label shows the name of the entry equal to bgColor, or the transparent wording
            // when no entry matches.
            val selName = CutoutEngine.BACKGROUNDS.firstOrNull { it.second == bgColor }?.first ?: L10n.t("透明")
            text = selName
            setTextColor(Color.parseColor("#CCCCCC"))
            textSize = 11f
            gravity = Gravity.CENTER_VERTICAL
        }
        rowColor.addView(tag)
    }

    /**
     * Like the color row, this is rebuilt on each click so the highlighted button tracks spec.
     * Choosing FREE hides the scale and offset box.
     */
    private fun buildSpecRow() {
        rowSpec.removeAllViews()
        for (s in CutoutEngine.Spec.values()) {
            val b = Button(this).apply {
                text = s.label
                textSize = 11f
                isAllCaps = false
                minWidth = 0; minimumWidth = 0
                setPadding(dp(12), 0, dp(12), 0)
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(32))
                lp.marginEnd = dp(8)
                layoutParams = lp
                if (s == spec) {
                    setBackgroundColor(Color.parseColor("#534AB7"))
                    setTextColor(Color.WHITE)
                } else {
                    setBackgroundColor(Color.parseColor("#22FFFFFF"))
                    setTextColor(Color.parseColor("#DDDDDD"))
                }
                setOnClickListener {
                    spec = s
                    boxAdjust.visibility = if (s == CutoutEngine.Spec.FREE) View.GONE else View.VISIBLE
                    buildSpecRow()
                    schedulePreview()
                }
            }
            rowSpec.addView(b)
        }
    }

    /**
     * Converts dp to pixels: 38 dp at density 2.625 is 99.75, which rounds to 100 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

    /**
     * Null hides the hint view; any text shows it.
     */
    private fun showHint(msg: String?) {
        if (msg == null) { tvHint.visibility = View.GONE } else { tvHint.visibility = View.VISIBLE; tvHint.text = msg }
    }

    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    /**
     * Decoding runs on the IO dispatcher, while the cutout and all state changes run back on the
     * main thread. busy is cleared on both failure paths and on success.
     */
    private fun loadAndCut(uri: Uri) {
        if (busy) return
        busy = true
        showHint(L10n.t("正在抠图…"))
        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) { decode(uri) }
            if (bmp == null) { busy = false; showHint(L10n.t("图片读取失败，请换一张")); return@launch }
            // The previous source is recycled only after a new bitmap has decoded successfully.
            source?.recycle()
            source = bmp

            // Any exception from the engine is handled the same way as a missing subject.
            val result = runCatching { CutoutEngine.cutout(bmp) }.getOrNull()
            busy = false
            if (result == null) {
                showHint("没检测到人像\n请换一张半身或全身清晰照片")
                return@launch
            }
            // The previous cut's subject is released before the new cut takes its place.
            cut?.subject?.recycle()
            cut = result
            // A new cut starts in the spec the page was started with (FREE unless presetSpec
            // named one), with the adjust box to match.
            spec = presetSpec
            boxAdjust.visibility = if (spec == CutoutEngine.Spec.FREE) View.GONE else View.VISIBLE
            buildSpecRow()
            schedulePreview()
        }
    }

    /**
     * The first pass reads only the image dimensions. The second pass decodes with a power-of-two
     * sample size so the long side ends up at 2000 px or less. Any exception from either pass
     * returns null.
     */
    private fun decode(uri: Uri): Bitmap? {
        // 两步解码：只读边界 → 控制采样，避免超大图爆内存
        val cr = contentResolver
        val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        if (runCatching { cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, boundsOpts) } }.isFailure)
            return null
        var sample = 1
        val longSide = maxOf(boundsOpts.outWidth, boundsOpts.outHeight)
        // Example: a 4500 px long side steps 1 → 2 (2250) → 4 (1125), so the image decodes at
        // about 1125 px.
        while (longSide / sample > 2000) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }
        return runCatching { cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOpts) } }.getOrNull()
    }

    /**
     * Renders from the current cut and settings on the Default dispatcher, then swaps the result
     * in on the main thread. All settings are read before the background step, so one render
     * always uses one consistent set of values.
     */
    private fun schedulePreview() {
        if (pendingPreview) return
        pendingPreview = true
        lifecycleScope.launch {
            pendingPreview = false
            val c = cut ?: return@launch
            // No render while repairing: strokes edit the subject, and exitRepair renders again.
            if (repairMode) return@launch
            val bg = bgColor
            val sp = spec
            // Scale maps seek progress linearly: 0 gives 0.5, 50 gives 0.775, 100 gives 1.05.
            val scale = 0.5f + (seekScale.progress / 100f) * 0.55f
            // Offset is centered on 50: progress 0 gives -1, 50 gives 0, 100 gives 1.
            val offset = ((seekOffset.progress - 50) / 50f)
            val out = withContext(Dispatchers.Default) {
                when {
                    // FREE keeps a null background. SHEET is always built from Spec.ONE, and the
                    // other specs receive scale and offset; both non-FREE paths fall back to
                    // white.
                    sp == CutoutEngine.Spec.FREE -> CutoutEngine.flatten(c, bg)
                    sp == CutoutEngine.Spec.SHEET -> CutoutEngine.sheet(c, CutoutEngine.Spec.ONE, bg ?: Color.WHITE)
                    else -> CutoutEngine.idPhoto(c, sp, bg ?: Color.WHITE, scale, offset)
                }
            }
            val old = preview
            preview = out
            // While repairing the view keeps the repair canvas; exitRepair shows the preview.
            if (!repairMode) imgPreview.setImageBitmap(out)
            old?.recycle()
            showHint(null)
        }
    }

    /**
     * Wires the four repair buttons and the preview touch listener. Both the toggle and Done leave
     * through exitRepair, which puts the preview back and renders again.
     */
    private fun setupRepair() {
        val btnToggle = findViewById<Button>(R.id.btnRepairToggle)
        val btnErase = findViewById<Button>(R.id.btnRepairErase)
        val btnRestore = findViewById<Button>(R.id.btnRepairRestore)
        val btnDone = findViewById<Button>(R.id.btnRepairDone)

        btnToggle.setOnClickListener {
            // Repair needs a subject, so the toggle refuses until the first cutout has succeeded.
            if (cut == null) { toast(L10n.t("请先选图完成抠图")); return@setOnClickListener }
            repairMode = !repairMode
            btnErase.visibility = if (repairMode) View.VISIBLE else View.GONE
            btnRestore.visibility = if (repairMode) View.VISIBLE else View.GONE
            btnDone.visibility = if (repairMode) View.VISIBLE else View.GONE
            boxAdjust.visibility = if (repairMode || spec == CutoutEngine.Spec.FREE) View.GONE else View.VISIBLE
            btnToggle.text = L10n.t(if (repairMode) "✏️ 修边中" else "🩹 修边")
            // Entering repair always starts in erase mode.
            if (repairMode) { repairErase = true; updateRepairButtons(btnErase, btnRestore); showRepairCanvas(); showHint(L10n.t("手指涂抹：擦除误抠的背景 · 点「补回」可找回主体")) }
            else exitRepair()
        }
        btnErase.setOnClickListener { repairErase = true; updateRepairButtons(btnErase, btnRestore); showHint(L10n.t("擦除模式 · 在多余部分涂抹")) }
        btnRestore.setOnClickListener { repairErase = false; updateRepairButtons(btnErase, btnRestore); showHint(L10n.t("补回模式 · 在漏掉的主体上涂抹")) }
        btnDone.setOnClickListener {
            repairMode = false; exitRepair()
            btnToggle.text = L10n.t("🩹 修边")
            btnErase.visibility = View.GONE; btnRestore.visibility = View.GONE; btnDone.visibility = View.GONE
            if (spec != CutoutEngine.Spec.FREE) boxAdjust.visibility = View.VISIBLE
            schedulePreview()
            toast(L10n.t("修边已应用"))
        }

        // Consumes DOWN and MOVE so the gesture keeps arriving while repairing. Outside repair it
        // returns false, and the view handles touches as usual.
        imgPreview.setOnTouchListener { v, ev ->
            if (!repairMode) return@setOnTouchListener false
            val c = cut ?: return@setOnTouchListener true
            val sub = c.subject
            when (ev.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    // 把触摸点从 ImageView 坐标换算到图像坐标（fitCenter）
                    val vw = v.width.toFloat(); val vh = v.height.toFloat()
                    // Maps view coordinates to image coordinates for a centered, aspect-fit
                    // bitmap. This works because the repair canvas on screen has the subject's
                    // size. Example: a 1000x800 view and a 2000x1000 subject give s = 0.5, ox = 0
                    // and oy = 150, so a touch at (400, 300) lands on image point (800, 300).
                    val s = min(vw / sub.width, vh / sub.height)
                    val ox = (vw - sub.width * s) / 2f; val oy = (vh - sub.height * s) / 2f
                    // Clamping moves touches in the empty bands around the image onto the image
                    // edge.
                    val ix = ((ev.x - ox) / s).coerceIn(0f, sub.width.toFloat())
                    val iy = ((ev.y - oy) / s).coerceIn(0f, sub.height.toFloat())
                    // The brush size is dp(14) in screen terms but is applied in image pixels,
                    // e.g. 42 at density 3. Its size on screen therefore changes with how much the
                    // image is scaled.
                    CutoutEngine.repairStroke(sub, ix, iy, dp(14).toFloat(), repairErase)
                    // The canvas is rebuilt from the subject after each stroke, so edits appear
                    // only through changes to that bitmap.
                    redrawRepairCanvas()
                    true
                }
                MotionEvent.ACTION_UP -> true
                else -> false
            }
        }
    }

    /**
     * Highlights the active repair tool and dims the other one.
     */
    private fun updateRepairButtons(erase: Button, restore: Button) {
        erase.setBackgroundColor(Color.parseColor(if (repairErase) "#E0543D" else "#22FFFFFF"))
        restore.setBackgroundColor(Color.parseColor(if (!repairErase) "#2E8C6B" else "#22FFFFFF"))
    }

    /** 进入修边：在格子底图上画出当前抠图（透明区可见），后续涂抹在此隔离画布上 */
    private fun showRepairCanvas() {
        // The checkerboard is built at the subject's size, so both layers draw at the origin
        // without scaling.
        val c = cut ?: return
        checkerBmp?.recycle()
        checkerBmp = makeChecker(c.subject.width, c.subject.height)
        val bmp = Bitmap.createBitmap(checkerBmp!!.width, checkerBmp!!.height, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawBitmap(checkerBmp!!, 0f, 0f, null)
        cv.drawBitmap(c.subject, 0f, 0f, null)
        repairBmp?.recycle()
        repairBmp = bmp
        imgPreview.setImageBitmap(bmp)
    }

    /**
     * The opaque checker already covers the old frame. The CLEAR step matters only when checkerBmp
     * is null.
     */
    private fun redrawRepairCanvas() {
        val c = cut ?: return
        val bmp = repairBmp ?: return
        val cv = Canvas(bmp)
        cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        checkerBmp?.let { cv.drawBitmap(it, 0f, 0f, null) }
        cv.drawBitmap(c.subject, 0f, 0f, null)
        // Only invalidates, because the view already holds this same bitmap object.
        imgPreview.invalidate()
    }

    private fun makeChecker(w: Int, h: Int): Bitmap {
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(out)
        // Cells are a 24th of the width but at least 16 px: 1200 px wide gives 50, and 300 px
        // gives 16.
        val cell = maxOf(16, w / 24)
        val dark = Color.parseColor("#3A3F46"); val light = Color.parseColor("#4A5058")
        cv.drawColor(light)
        val p = Paint()
        var y = 0
        while (y < h) { var x = 0; while (x < w) {
            // Cells whose column and row indices sum to an even number are painted dark over the
            // light fill. Edge cells are clipped to the bitmap.
            if (((x / cell) + (y / cell)) % 2 == 0) { p.color = dark; cv.drawRect(x.toFloat(), y.toFloat(), minOf(x + cell, w).toFloat(), minOf(y + cell, h).toFloat(), p) }
            x += cell }; y += cell }
        return out
    }

    /**
     * repairMode is cleared first so that the schedulePreview call at the end is not skipped. A
     * null preview leaves the view empty.
     */
    private fun exitRepair() {
        repairMode = false
        // The last preview stays in view until the new render is in, so no draw meets the
        // recycled repair canvas.
        imgPreview.setImageBitmap(preview)
        repairBmp?.recycle(); repairBmp = null
        checkerBmp?.recycle(); checkerBmp = null
        schedulePreview()
    }

    /**
     * Saves the last rendered preview, never the repair canvas. Locale.US keeps the
     * yyyyMMdd_HHmmss stamp in ASCII digits.
     */
    private fun save() {
        val bmp = preview
        if (bmp == null) { toast(L10n.t("还没有可保存的图片")); return }
        val name = "poseright_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // A null uri from saveToGallery is reported as a failure.
        val uri = CutoutEngine.saveToGallery(this, bmp, name)
        toast(if (uri != null) L10n.t("已保存到相册 · 摆拍王证件照") else L10n.t("保存失败，请检查存储权限"))
    }

    companion object {
        fun start(from: Activity) = from.startActivity(Intent(from, CutoutActivity::class.java))
        /**
         * presetSpec should be a Spec constant name, matched as in onCreate.
         */
        fun start(from: Activity, presetSpec: String) =
            from.startActivity(Intent(from, CutoutActivity::class.java).putExtra("presetSpec", presetSpec))
    }
}
