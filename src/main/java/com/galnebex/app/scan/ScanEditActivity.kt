/*
 * Shows one page of the scan session at a time, lets the user crop, rotate, stamp and compare it,
 * and lists its recognised text for locating or correcting. The page is loaded from ScanSession
 * into pageBmp, and refreshDisplay draws that page's stamps onto it to produce displayBmp, which
 * pageView shows. Crop and rotate build a new bitmap, hand it to ScanSession.replacePageBitmap,
 * recycle their own bitmap and then call showPage to reload from the session. Stamps and edited
 * OCR text live in ScanSession keyed by page index, so every per-page action must use the current
 * index. The old-bitmap recycling in showPage, refreshDisplay and onDestroy compares identities,
 * so a bitmap held by both fields is recycled once and the one on screen is not recycled.
 */
package com.galnebex.app.scan

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.galnebex.app.L10n
import com.galnebex.app.R
import com.galnebex.app.superres.BeforeAfterView
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * 扫描编辑：对比 + 手动边角裁剪 + 旋转 + 签名/图章 + 识别文本修改
 */
class ScanEditActivity : AppCompatActivity() {

    /**
     * Position of the shown page in ScanSession; onCreate and showPage clamp it into 0..count-1.
     */
    private var index = 0
    private lateinit var overlay: ScanOverlayView
    private lateinit var pageView: ImageView
    private lateinit var tvPageNo: TextView
    private lateinit var tvOcrState: TextView
    private lateinit var ocrList: LinearLayout

    /**
     * The page as loaded from the session, without stamps; crop, rotate, tap mapping and
     * highlights all measure against it.
     */
    private var pageBmp: Bitmap? = null
    /**
     * pageBmp with stamps drawn on, as shown in pageView and used as the "after" side of the
     * comparison.
     */
    private var displayBmp: Bitmap? = null
    /**
     * Non-null only while a signature or seal is waiting for the user to tap the page; cleared
     * once it is placed.
     */
    private var placingStampFile: File? = null

    private var cropMode = false
    /**
     * Crop corners in overlay coordinates as x,y pairs, ordered top-left, top-right, bottom-right,
     * bottom-left.
     */
    private var cropQuadView: FloatArray? = null
    /**
     * Switches a tap on an OCR row between opening the edit dialog and highlighting the block.
     */
    private var editMode = false

    // 最近一次按下时在 pageView 内的坐标（放印章用）
    private var lastTapX = 0f
    private var lastTapY = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_edit)
        overlay = findViewById(R.id.overlay)
        pageView = findViewById(R.id.pageView)
        tvPageNo = findViewById(R.id.tvPageNo)
        tvOcrState = findViewById(R.id.tvOcrState)
        ocrList = findViewById(R.id.ocrList)
        // For example, index 7 with 3 pages becomes 2; with no pages maxOf gives 0, and showPage
        // then finishes the activity.
        index = intent.getIntExtra("index", 0).coerceIn(0, maxOf(0, ScanSession.count() - 1))

        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }
        findViewById<View>(R.id.btnRetake).setOnClickListener {
            // Removes the page from the session before finishing, so the capture screen sees the
            // shorter list.
            ScanSession.removeAt(index); toast(L10n.t("已删除本页，回到取景重拍")); finish()
        }
        findViewById<View>(R.id.btnStamp).setOnClickListener { showStampDialog() }

        // 裁剪
        findViewById<View>(R.id.btnCrop).setOnClickListener { toggleCropMode() }
        findViewById<View>(R.id.btnApplyCrop).setOnClickListener { applyCrop() }

        // 对比
        val compareView = findViewById<BeforeAfterView>(R.id.compareView)
        compareView.setLabels( L10n.t("原始扫描"),  L10n.t("编辑后"))
        var comparing = false
        findViewById<View>(R.id.btnCompare).setOnClickListener {
            comparing = !comparing
            if (comparing) {
                val b = pageBmp
                val cur = displayBmp
                // If either bitmap is missing the flag is reset, so the next tap tries again
                // instead of hiding.
                if (b == null || cur == null) { comparing = false; return@setOnClickListener }
                compareView.setImages(b, cur)
                compareView.visibility = View.VISIBLE
                toast(L10n.t("左右拖动分割线对比 · 再点返回"))
            } else {
                compareView.visibility = View.GONE
            }
        }

        // 旋转 90°
        findViewById<View>(R.id.btnRotate).setOnClickListener { rotatePage90() }

        // Ignores drags outside crop mode; the clone keeps the stored corners separate from the
        // array the overlay passes in.
        overlay.onQuadMoved = { q -> if (cropMode) cropQuadView = q.clone() }

        findViewById<View>(R.id.btnPrev).setOnClickListener {
            if (index > 0) { index--; showPage() } else toast(L10n.t("已经是第一页"))
        }
        findViewById<View>(R.id.btnNext).setOnClickListener {
            if (index < ScanSession.count() - 1) { index++; showPage() } else toast(L10n.t("已经是最后一页"))
        }
        findViewById<View>(R.id.btnDone).setOnClickListener {
            if (ScanSession.count() == 0) { toast(L10n.t("没有页面")); return@setOnClickListener }
            startActivity(Intent(this, ScanExportActivity::class.java))
        }

        // 记录按下位置；放置印章时吞掉触摸事件
        pageView.setOnTouchListener { v, e ->
            if (e.action == MotionEvent.ACTION_DOWN) {
                lastTapX = e.x
                lastTapY = e.y
                // performClick runs the click listener at once with the coordinates just stored;
                // the returned value is read after that call.
                v.performClick()
                placingStampFile != null
            } else false
        }
        pageView.setOnClickListener {
            val f = placingStampFile ?: return@setOnClickListener
            // Null when no page is loaded or the view has no size yet; the pending stamp then
            // stays armed.
            val loc = tapToNormalized(lastTapX, lastTapY) ?: return@setOnClickListener
            ScanSession.addStamp(index, f, loc.first, loc.second)
            placingStampFile = null
            refreshDisplay()
            toast(L10n.t("已放置 · 导出时生效"))
        }

        showPage()
    }

    /** 当前 ImageView 里真实画面的像素矩形（FIT_CENTER 后） */
    private fun imageDisplayRect(): RectF? {
        // Uses the FIT_CENTER rule and adds pageView's left/top, so the rect is in the parent's
        // coordinates like the overlay quad. Example: a 1000×2000 bitmap in a 500×800 view at
        // (0,100) gives scale min(0.5,0.4)=0.4, size 400×800 and rect (50,100,450,900).
        val bmp = displayBmp ?: return null
        val iw = bmp.width.toFloat(); val ih = bmp.height.toFloat()
        if (iw <= 0 || ih <= 0) return null
        val vw = pageView.width.toFloat(); val vh = pageView.height.toFloat()
        val left = pageView.left.toFloat(); val top = pageView.top.toFloat()
        if (vw <= 0 || vh <= 0) return null
        val scale = minOf(vw / iw, vh / ih)
        val dw = iw * scale; val dh = ih * scale
        val dx = left + (vw - dw) / 2f; val dy = top + (vh - dh) / 2f
        return RectF(dx, dy, dx + dw, dy + dh)
    }

    // ---------- 手动裁剪 ----------
    private fun toggleCropMode() {
        val r = imageDisplayRect() ?: run { toast(L10n.t("图片尚未加载")); return }
        cropMode = !cropMode
        if (cropMode) {
            // The starting quad is inset 2% on every side so its corner handles sit inside the
            // visible page.
            val left = r.left + r.width() * 0.02f
            val top = r.top + r.height() * 0.02f
            val right = r.right - r.width() * 0.02f
            val bottom = r.bottom - r.height() * 0.02f
            cropQuadView = floatArrayOf(left, top, right, top, right, bottom, left, bottom)
            overlay.setQuad(cropQuadView)
            overlay.clearHighlights()
            (findViewById<View>(R.id.btnApplyCrop).parent as View).visibility = View.VISIBLE
            toast(L10n.t("拖动四角调整裁剪范围 · 点「应用裁剪」"))
        } else {
            cropQuadView = null
            overlay.setQuad(null)
            (findViewById<View>(R.id.btnApplyCrop).parent as View).visibility = View.GONE
        }
    }

    private fun applyCrop() {
        // The unstamped page is cropped: stamps stay entries drawn over it, not pixels of it.
        val bmp = pageBmp ?: return
        val r = imageDisplayRect() ?: return
        val q = cropQuadView ?: return
        if (r.width() <= 0f || r.height() <= 0f) return
        // View-to-bitmap scale factors. Example: rect left 50, width 400, bitmap width 1000 gives
        // sx 2.5, so a corner at x=90 maps to (90-50)×2.5=100.
        val sx = bmp.width / r.width()
        val sy = bmp.height / r.height()
        val pts = FloatArray(8)
        for (i in 0 until 8 step 2) {
            // Corners dragged outside the page are clamped to the bitmap edges.
            pts[i] = ((q[i] - r.left) * sx).coerceIn(0f, bmp.width.toFloat())
            pts[i + 1] = ((q[i + 1] - r.top) * sy).coerceIn(0f, bmp.height.toFloat())
        }
        // 面积过小保护
        var area = 0f
        // Shoelace sum, which is twice the quad's area, so the 5% test rejects quads below 2.5% of
        // the page. For a 1000×2000 page the limit is 100000, and a 200×200 square (sum 80000) is
        // refused.
        for (i in 0 until 4) { val j = (i + 1) % 4
            area += pts[i * 2] * pts[j * 2 + 1] - pts[j * 2] * pts[i * 2 + 1] }
        if (abs(area) < bmp.width * bmp.height * 0.05f) {
            toast(L10n.t("裁剪框太小，请放大一些")); return
        }
        val cropped = ScanVision.cropQuadSimple(bmp, pts)
        // When the session rejects the bitmap, crop mode and the quad stay as they are so the user
        // can retry.
        if (ScanSession.replacePageBitmap(index, cropped)) {
            cropped.recycle()
            cropMode = false
            overlay.setQuad(null)
            (findViewById<View>(R.id.btnApplyCrop).parent as View).visibility = View.GONE
            showPage()
            toast(L10n.t("已裁剪"))
        } else cropped.recycle()
    }

    private fun rotatePage90() {
        val src = pageBmp ?: return
        val w = src.width; val h = src.height
        // A 90° clockwise turn; createBitmap with this matrix yields an h×w bitmap.
        val m = Matrix().apply { postRotate(90f) }
        val rotated = try {
            Bitmap.createBitmap(src, 0, 0, w, h, m, true)
        } catch (e: Throwable) { return }
        if (ScanSession.replacePageBitmap(index, rotated)) {
            rotated.recycle()
            showPage()
            toast(L10n.t("已旋转 90°"))
        } else rotated.recycle()
    }

    private fun showPage() {
        val total = ScanSession.count()
        // The session can be empty after removals; there is nothing left to show.
        if (total == 0) { finish(); return }
        // Pulls index back into range after pages were removed elsewhere.
        index = index.coerceIn(0, total - 1)
        tvPageNo.text = String.format(L10n.t("第 %s / %s 页"), index + 1, total)
        findViewById<BeforeAfterView>(R.id.compareView)?.clear()
        // The previous bitmaps are kept aside and released only after the new ones are in place.
        val oldOrig = pageBmp; val oldDisp = displayBmp
        pageBmp = ScanSession.loadBitmap(index)
        refreshDisplay()
        // 释放旧画面内存
        if (oldOrig != null && oldOrig !== oldDisp && !oldOrig.isRecycled) oldOrig.recycle()
        // If loadBitmap returned null, refreshDisplay exits early and displayBmp is still oldDisp;
        // this check stops that shown bitmap being recycled.
        if (oldDisp != null && oldDisp !== pageBmp && oldDisp !== displayBmp && !oldDisp.isRecycled) {
            oldDisp.recycle()
        }
        renderOcr()
    }

    private fun refreshDisplay() {
        val base = pageBmp ?: return
        // 印章按归一化坐标叠加到当前显示 Bitmap
        val triples = ScanSession.stampsFor(index).map { Triple(it.file, it.fx, it.fy) }
        val stamped = ScanVision.applyStamps(base, triples)
        val old = displayBmp
        displayBmp = stamped
        pageView.setImageBitmap(stamped)
        // Never recycles the bitmap now on screen or the unstamped base.
        if (old != null && old !== stamped && old !== base && !old.isRecycled) {
            old.recycle()
        }
        overlay.clearHighlights()
    }

    private fun renderOcr() {
        ocrList.removeAllViews()
        val cached = ScanSession.getOcr(index)
        // Cached text, including user edits, is shown at once and recognition is not repeated.
        if (cached != null) { tvOcrState.visibility = View.GONE; fillOcr(cached); return }
        // Recognition reads its own copy for its own page: showPage recycles pageBmp when the
        // user switches pages meanwhile.
        val bmp = pageBmp?.copy(Bitmap.Config.ARGB_8888, false) ?: return
        // The page number is captured so the result is cached for the page it came from, even if
        // the user has moved on.
        val page = index
        tvOcrState.visibility = View.VISIBLE
        tvOcrState.text =  L10n.t("正在识别文字…（本机完成）")
        lifecycleScope.launch {
            val blocks = ScanOcr.recognize(bmp)
            bmp.recycle()
            ScanSession.setOcr(page, blocks)
            // The list is rebuilt only if the user is still on the recognised page.
            if (page != index) return@launch
            tvOcrState.visibility = View.GONE
            fillOcr(blocks)
        }
    }

    private fun fillOcr(blocks: List<ScanOcr.Block>) {
        ocrList.removeAllViews()
        val head = TextView(this).apply {
            text = if (editMode)  L10n.t("✎ 编辑中：点一条修改文字（导出将用修改后文本）")
                   else  L10n.t("识别文本 · 点一条定位 · 「✎ 修改文本」后可编辑")
            textSize = 11f; setTextColor(0xFF3FD0C9.toInt()); setPadding(8, 10, 8, 4)
            // Tapping the header flips editMode and rebuilds the rows from the same blocks.
            setOnClickListener {
                editMode = !editMode
                fillOcr(blocks)
            }
        }
        ocrList.addView(head)
        // The header stays, so the user can still see which mode is active.
        if (blocks.isEmpty()) {
            ocrList.addView(TextView(this).apply {
                text =  L10n.t("未识别到文本（可能是图片/手写较多）")
                textSize = 12f; setTextColor(0xFF999999.toInt()); setPadding(8, 12, 8, 12)
            }); return
        }
        blocks.forEachIndexed { i, b ->
            ocrList.addView(TextView(this).apply {
                text = "${i + 1}. ${b.text}"
                textSize = 12f
                setTextColor(0xFFDDDDDD.toInt())
                setPadding(20, 18, 20, 18)
                gravity = android.view.Gravity.CENTER_VERTICAL
                setBackgroundColor(0x11FFFFFF)
                setOnClickListener {
                    if (editMode) {
                        // 编辑模式 → 弹 dialog
                        editBlockText(i, b)
                    } else {
                        // 定位模式
                        highlight(b.rect)
                    }
                    // Starts at 1 because child 0 is the header, so row k shows block k-1; only
                    // the tapped row in locate mode is tinted.
                    for (k in 1 until ocrList.childCount) {
                        ocrList.getChildAt(k).setBackgroundColor(
                            if (k - 1 == i && !editMode) 0x55EF9F27 else 0x11FFFFFF
                        )
                    }
                }
            })
        }
    }

    /** 弹窗修改单条文本（替换 ScanSession 中的 OCR 缓存，导出用改后值） */
    private fun editBlockText(i: Int, b: ScanOcr.Block) {
        val input = EditText(this).apply {
            setText(b.text)
            setSelection(b.text.length)
            minLines = 2; maxLines = 6
        }
        AlertDialog.Builder(this)
            .setTitle(String.format( L10n.t("修改识别文本（第 %s 条）"), i + 1))
            .setView(input)
            .setPositiveButton( L10n.t("保存")) { _, _ ->
                val list = ScanSession.getOcr(index)?.toMutableList() ?: return@setPositiveButton
                // Edits the current cache instead of the dialog's block list, so earlier edits are
                // kept; the rect is kept so locating still works.
                list[i] = ScanOcr.Block(input.text.toString().trim(), b.rect)
                ScanSession.setOcr(index, list)
                fillOcr(list)
                toast(L10n.t("已保存 · 导出时使用修改后文本"))
            }
            .setNegativeButton( L10n.t("取消"), null)
            .show()
    }

    private fun highlight(rect: Rect) {
        val bmp = pageBmp ?: return
        val vw = overlay.width.toFloat(); val vh = overlay.height.toFloat()
        if (vw <= 0 || vh <= 0) return
        // Maps bitmap pixels into overlay coordinates with the same FIT_CENTER rule. Example:
        // 1000×2000 page in a 500×800 overlay gives s 0.4, dx 50, dy 0, so a left edge at 100
        // lands at 90.
        val s = minOf(vw / bmp.width, vh / bmp.height)
        val dx = (vw - bmp.width * s) / 2f; val dy = (vh - bmp.height * s) / 2f
        overlay.setHighlights(listOf(
            ScanOverlayView.RectFx(rect.left * s + dx, rect.top * s + dy,
                rect.right * s + dx, rect.bottom * s + dy)))
    }

    // ---------- 签名 / 章 ----------
    private fun showStampDialog() {
        val options = mutableListOf<String>()
        // The menu's length depends on state: with a saved signature the entries are last, new,
        // seal and clear; without one they are new, seal and clear.
        if (ScanSession.lastSignature != null) options.add( L10n.t("✍ 使用上次签名"))
        options.add( L10n.t("✍ 手写新签名"))
        options.add( L10n.t("🔴 加红色圆章「摆拍王」"))
        if (ScanSession.stampsFor(index).isNotEmpty()) {
            options.add( L10n.t("🗑 清除本页图章"))
        }
        AlertDialog.Builder(this)
            .setTitle( L10n.t("签名 / 图章（点击页面放置）"))
            .setItems(options.toTypedArray()) { _, which ->
                val hasLast = ScanSession.lastSignature != null
                // The offset moves the fixed choices along when the "use last" entry is present;
                // the else branch is only reachable when the clear entry was added.
                val offset = if (hasLast) 1 else 0
                when {
                    hasLast && which == 0 -> {
                        placingStampFile = ScanSession.lastSignature
                        toast(L10n.t("点击页面要签名的位置"))
                    }
                    which == offset -> showSignaturePad()
                    which == offset + 1 -> {
                        // The seal is generated from the app name, saved like a signature, and
                        // becomes lastSignature, so later menus offer it as "use last".
                        val f = ScanSession.saveSignature(this, ScanVision.makeSealStamp(getString(R.string.app_name)))
                        ScanSession.lastSignature = f
                        placingStampFile = f
                        toast(L10n.t("点击页面要盖章的位置"))
                    }
                    else -> { val removed = ScanSession.stampsFor(index).size
                               ScanSession.clearStamps(index); refreshDisplay()
                               toast(String.format(L10n.t("已清除 %s 个图章"), removed)) }
                }
            }
            .show()
    }

    private fun showSignaturePad() {
        val pad = SignatureDrawView(this)
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24)
        }
        wrap.addView(TextView(this).apply {
            text =  L10n.t("在框内签名（完成后可反复使用）"); textSize = 12f; setPadding(0, 0, 0, 12)
        })
        val bottom = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, 12, 0, 0)
        }
        bottom.addView(TextView(this).apply {
            text =  L10n.t("清除重写"); textSize = 13f; setPadding(0, 20, 40, 20)
            setOnClickListener { pad.clearAll() }
        })
        // -1 is MATCH_PARENT; the height converts 260 dp to pixels.
        wrap.addView(pad, LinearLayout.LayoutParams(-1,
            (260 * resources.displayMetrics.density).toInt()))
        wrap.addView(bottom)
        AlertDialog.Builder(this)
            .setTitle( L10n.t("手写签名"))
            .setView(wrap)
            .setPositiveButton( L10n.t("保存并放置")) { _, _ ->
                if (pad.isEmpty()) { toast(L10n.t("签名是空的")); return@setPositiveButton }
                val f = ScanSession.saveSignature(this, pad.exportBitmap())
                placingStampFile = f
                toast(L10n.t("点击页面要签名的位置"))
            }
            .setNegativeButton( L10n.t("取消"), null)
            .show()
    }

    // 把 pageView 内的点击坐标换算成页面归一化坐标
    private fun tapToNormalized(tapX: Float, tapY: Float): Pair<Float, Float>? {
        val bmp = pageBmp ?: return null
        val vw = pageView.width.toFloat(); val vh = pageView.height.toFloat()
        if (vw <= 0 || vh <= 0) return null
        // imageView 内 FIT_CENTER 的真实画面矩形
        val s = minOf(vw / bmp.width, vh / bmp.height)
        val dx = (vw - bmp.width * s) / 2f
        val dy = (vh - bmp.height * s) / 2f
        // 转成 bitmap 归一化坐标（限制在 0.05~0.95）
        val fx = ((tapX - dx) / s / bmp.width).coerceIn(0.05f, 0.95f)
        val fy = ((tapY - dy) / s / bmp.height).coerceIn(0.05f, 0.95f)
        return fx to fy
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    override fun onDestroy() {
        super.onDestroy()
        val original = pageBmp
        val disp = displayBmp
        // The original is skipped when it is the same object as the display bitmap, so it is not
        // recycled twice.
        if (original != null && original !== disp && !original.isRecycled) {
            original.recycle()
        }
        if (disp != null && !disp.isRecycled) {
            disp.recycle()
        }
        // Nulling the fields stops any later code from using the recycled bitmaps.
        pageBmp = null
        displayBmp = null
    }
}
