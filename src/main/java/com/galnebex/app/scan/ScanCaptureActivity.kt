/*
 * Runs a document-scanning camera screen in which CameraX binds a preview, a throttled frame
 * analyzer and still capture to this activity's lifecycle. The analyzer detects document corners
 * in live frames, smooths them and draws the quad on the overlay, unless a drag, a manual quad or
 * a capture in progress locks it. Corner sets are kept in view coordinates and as fractions of the
 * frame; the mapS/mapDx/mapDy/mapIw/mapIh fields, written in analyze and mapToView and read by
 * viewToNorm, convert between the two. A shutter press sends the image through processCaptured,
 * which rotates it, picks corners, warps the page, runs optional model stages and applies
 * mode-specific whitening and sharpening. Pages live in ScanSession, and the thumbnail strip is
 * rebuilt from ScanSession.list() on resume and after each reorder or delete, so every thumbnail's
 * index matches its session position.
 */
package com.galnebex.app.scan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.galnebex.app.L10n
import com.galnebex.app.R
import com.galnebex.app.scan.ScanSession.MODE_ID
import com.galnebex.app.scan.ScanSession.MODE_PAPER
import com.galnebex.app.scan.ScanSession.MODE_SIGN
import com.galnebex.app.scan.ScanSession.MODE_WHITE
import com.galnebex.app.scan.ScanSession.MODE_WORD
import com.galnebex.app.works.WorksApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

// ── 扫描相机：实时取景 + 模式切换 + 连拍缩略图条 ──
class ScanCaptureActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var overlay: ScanOverlayView
    internal lateinit var enhanceView: ScanEnhanceView
    internal lateinit var tvStatus: TextView
    private lateinit var tvPageCount: TextView
    /**
     * Stays null until startCamera binds the use cases, and capture() does nothing while it is
     * null.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * A single thread runs analyze calls one after another, so the analysis-side fields such as
     * lastQuad, lastAt and the map values are never written by two frames at once.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    /**
     * Model initialisation is queued here in onCreate, and the single thread runs queued tasks in
     * submission order.
     */
    private val pipelineExecutor = Executors.newSingleThreadExecutor()
    /**
     * Lazy, so the unwarper is built on first use: either its init call on pipelineExecutor or the
     * availability check in processCaptured.
     */
    private val uvUnwarper by lazy { UVDocUnwarper(this) }
    /**
     * Set by capture() and cleared here on a capture error. While true, further shutter taps are
     * ignored and analyze stops updating the quad and the magnifier.
     */
    internal var processing = false
    /**
     * Holds the user-dragged quad as fractions (0..1) of the analysis frame. While it is non-null,
     * live detection is skipped, and processCaptured uses it in place of a fresh AI detection.
     */
    internal var manualNorm: FloatArray? = null
    /** 实时分析得到的最新归一化点位 */
    internal var lastAutoNorm: FloatArray? = null
    /**
     * Kept as a separate copy, so later in-place edits to the array held by the overlay or by
     * lastQuad do not change it.
     */
    internal var currentViewQuad: FloatArray? = null  // 当前框(视图坐标,叠层上画的)
    private lateinit var filmstrip: LinearLayout
    private lateinit var btnDone: View
    // 精度工具
    private var magnifierOn: Boolean = false
    private var centerDotOn: Boolean = true
    private lateinit var btnMagnifier: TextView
    private lateinit var btnCenterDot: TextView
    /**
     * Makes sure the centred default quad is posted only once, on the first frame that reaches
     * corner detection.
     */
    private var defaultQuadSet: Boolean = false
    /**
     * Keeps the model-status poll in onCreate running; the poll clears it once it finishes.
     */
    private var aiLoadingPoll: Boolean = false
    /**
     * Makes sure the "nothing detected" status text is written only for the first frame without a
     * detection.
     */
    private var aiTriedOnce: Boolean = false
    private var analyzing: Boolean = false
    private var failCount: Int = 0
    // 取景->视图映射(分析时写、回调读)
    private var mapS = 1f; private var mapDx = 0f; private var mapDy = 0f; private var mapIw = 1f; private var mapIh = 1f

    /**
     * Registered as a field initialiser because Activity Result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startCamera() else {
            // Nothing on this screen works without the camera, so a refusal closes the activity.
            toast(L10n.t("需要相机权限才能扫描")); finish()
        }
    }

    /**
     * The result uri is null when the picker is dismissed, and that case is ignored.
     */
    private val importLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        // The page count is refreshed only after importPicked has finished, because both run in
        // order inside the same coroutine.
        lifecycleScope.launch { importPicked(uri); updatePageCount() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_capture)
        // Clearing the session on every entry means the strip starts empty and page indexes start
        // from 0.
        ScanSession.clear()   // 每次进扫描=全新会话，避免残留上次缩略图

        previewView = findViewById(R.id.previewView)
        overlay = findViewById(R.id.overlay)
        enhanceView = findViewById(R.id.enhanceView)
        tvStatus = findViewById(R.id.tvStatus)
        tvPageCount = findViewById(R.id.tvPageCount)
        filmstrip = findViewById(R.id.filmstrip)
        btnDone = findViewById(R.id.btnDone)

        // 精度工具："放大镜+中心点"两个开关按钮，加到顶栏
        val topBar = tvStatus.parent as LinearLayout
        // The toggle row is added to tvStatus's parent, which must be a LinearLayout or the cast
        // throws. The margin value converts 10 dp to pixels with the display density.
        val toggleRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (10 * resources.displayMetrics.density).toInt()
                gravity = Gravity.CENTER_HORIZONTAL }
        }
        btnMagnifier = makeToggle(L10n.t("放大镜"))
        btnCenterDot = makeToggle(L10n.t("中间点"))
        toggleRow.addView(btnMagnifier); toggleRow.addView(btnCenterDot)
        topBar.addView(toggleRow)
        // Switching the magnifier off also clears the overlay's frame, so a stale image is not
        // left on screen. New frames are produced only while magnifierOn is true.
        btnMagnifier.setOnClickListener {
            magnifierOn = !magnifierOn
            overlay.magnifierEnabled = magnifierOn
            if (!magnifierOn) overlay.setMagnifierFrame(null)
            applyToggleUi()
            if (magnifierOn) toast(L10n.t("放大镜已开 · 在取景区拖动手指查看细节"))
        }
        btnCenterDot.setOnClickListener {
            centerDotOn = !centerDotOn
            overlay.centerDotEnabled = centerDotOn; applyToggleUi()
        }
        // Pushes the starting flags to the overlay (centre dot on, magnifier off) before any click
        // happens.
        overlay.centerDotEnabled = centerDotOn; overlay.magnifierEnabled = magnifierOn
        applyToggleUi()

        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }
        findViewById<View>(R.id.btnShutter).setOnClickListener { capture() }
        // updatePageCount already disables this button when the session is empty; the count check
        // still guards the click.
        btnDone.setOnClickListener {
            if (ScanSession.count() == 0) { toast(L10n.t("先拍一页")); return@setOnClickListener }
            startActivity(Intent(this, ScanExportActivity::class.java))
        }

        // Calls setMode directly rather than pick, so the starting mode is not reported through
        // WorksApi.trackScan.
        setMode(MODE_WHITE)
        // 主线程先初始化内置模型，后台再准备高精度模型
        DocAligner.initBundled(this)
        aiLoadingPoll = true
        // The poll first runs 300 ms after onCreate and then re-posts itself every 200 ms. It
        // stops when the full model is ready, when there is an init error and no download, when
        // the flag is cleared, or when the activity is finishing.
        tvStatus.postDelayed(object : Runnable {
            override fun run() {
                if (!aiLoadingPoll || isFinishing) return
                // 模型初始化失败且不在下载 → 停止轮询
                if (DocAligner.initError != null && !DocAligner.downloading) {
                    aiLoadingPoll = false; return
                }
                if (DocAligner.fullModelReady) {
                    // The "upgraded" text appears only if download progress above zero was seen;
                    // otherwise the poll just stops and leaves the status text unchanged.
                    if (DocAligner.downloadProgress > 0f) tvStatus.text = L10n.t("AI 已升级到高精度模型 · 对准文档自动取景")
                    aiLoadingPoll = false
                } else {
                    // For example, a downloadProgress of 0.42 gives p = 42 and the text shows 42%.
                    // At 0 %, or when not downloading, the generic preparing text is shown
                    // instead.
                    val p = (DocAligner.downloadProgress * 100).toInt()
                    tvStatus.text = if (DocAligner.downloading && p > 0) String.format(L10n.t("AI 框已可用 · 后台升级高精度模型 %s%%（83MB）…"), p)
                    else L10n.t("AI 框已可用 · 正在准备高精度模型…")
                    tvStatus.postDelayed(this, 200)
                }
            }
        }, 300)
        // 后台：初始化各模型
        pipelineExecutor.execute {
            // DocumentCornerModel is initialised only when DocAligner is still unavailable after
            // its own init. importImage uses it as the second detector in its chain.
            DocAligner.init(this); if (!DocAligner.available) DocumentCornerModel.init(this)
            TextSuperRes.init(this); GcnetShadowRemover.init(this); uvUnwarper.init()
        }
        WorksApi.init(this)
        // Every mode button goes through pick, so each manual selection is also tracked. The
        // button with id btnModeColor selects MODE_ID.
        findViewById<View>(R.id.btnModeWord).setOnClickListener { pick(MODE_WORD) }
        findViewById<View>(R.id.btnModeSign).setOnClickListener { pick(MODE_SIGN) }
        findViewById<View>(R.id.btnModeWhite).setOnClickListener { pick(MODE_WHITE) }
        findViewById<View>(R.id.btnModeColor).setOnClickListener { pick(MODE_ID) }
        findViewById<View>(R.id.btnModePaper).setOnClickListener { pick(MODE_PAPER) }
        // The image button limits the picker to image MIME types, while the document button
        // accepts any type. Both results go through the same importLauncher callback.
        findViewById<View>(R.id.btnImportImage).setOnClickListener { importLauncher.launch("image/*") }
        findViewById<View>(R.id.btnImportDoc).setOnClickListener { importLauncher.launch("*/*") }

        // 用户手动调整边框 → 锁定为手动点位
        overlay.onQuadMoved = { viewQuad ->
            manualNorm = viewToNorm(viewQuad)
            currentViewQuad = viewQuad.copyOf(); tvStatus.text = L10n.t("已调整边框 · 点下方圆圈拍摄")
        }
        // While dragMode is true, analyze treats the quad as locked, so live detection cannot move
        // the corners under the user's finger.
        overlay.onDragStateChanged = { dragging ->
            dragMode = dragging
            // 松手且未手动调整 → 恢复提示
            if (!dragging && manualNorm == null) tvStatus.text = L10n.t("对准文档，点下方圆圈拍摄")
        }

        updatePageCount()

        // With permission already granted the camera starts at once; otherwise it starts from
        // permLauncher's callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) startCamera()
        else permLauncher.launch(Manifest.permission.CAMERA)
    }

    /** 导入图片：检测角点 → 透视校正 → 按模式净化 → 加入会话 */
    internal fun importImage(uri: Uri): ScanSession.Page? {
        // Returns null when no stream can be opened or when BitmapFactory cannot decode the data,
        // and in that case nothing is added to the session.
        val bmp = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        // Each detector is tried only when the one before it is unavailable or returns null.
        // ScanVision.detectQuad is the last fallback.
        val quad = (if (DocAligner.available) DocAligner.detect(bmp) else null)
            ?: (if (DocumentCornerModel.available) DocumentCornerModel.detect(bmp) else null)
            ?: ScanVision.detectQuad(bmp)
        // Without any quad, the whole image is purified as it is, with no warp.
        val warped = if (quad != null) ScanVision.warpPerspective(bmp, quad) else bmp
        // For imports, MODE_ID and MODE_SIGN pass false to purifyWhite, MODE_PAPER removes pen ink
        // first, and every other mode, MODE_WORD included, passes true.
        val page = when (ScanSession.mode) {
            MODE_ID, MODE_SIGN -> ScanVision.purifyWhite(warped, false)
            MODE_PAPER -> ScanVision.purifyWhite(ScanVision.removePenInk(warped), true)
            else -> ScanVision.purifyWhite(warped, true)
        }
        // Recycles warped only when it is a separate bitmap and not the one kept as page. bmp is
        // recycled only when a warped copy replaced it; if no warp happened, bmp may be page
        // itself and is freed below.
        if (warped != bmp && warped != page) warped.recycle()
        if (bmp != warped) bmp.recycle()
        // page is recycled right after addPage returns, so addPage has to be done with the bitmap
        // by then.
        val added = ScanSession.addPage(this, page)
        page.recycle()
        return added
    }

    /** 缩略图条里插一张缩略图：点击=打开编辑页 / 长按拖动重排+上下文菜单删除 */
    internal fun addToStrip(page: ScanSession.Page, idx: Int) {
        // Decodes a scaled-down copy of the page file with decodeScaled and size argument 240, so
        // the strip never holds full-size pages.
        val thumb = ScanSession.decodeScaled(page.file, 240)
        val iv = ImageView(this).apply {
            val density = resources.displayMetrics.density
            // Each thumbnail is 44×58 dp with an 8 dp gap on its right.
            layoutParams = LinearLayout.LayoutParams((44 * density).toInt(), (58 * density).toInt()).apply {
                setMargins(0, 0, (8 * density).toInt(), 0)
            }
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageBitmap(thumb)
        }
        // 长按拖动重排（横条 = X 轴）
        val moved = Ref.BooleanRef()
        // Ref holders let the touch listener read and change this state across separate touch
        // events. handleTouch resets them on every ACTION_DOWN.
        val downX = Ref.FloatRef(); val downY = Ref.FloatRef(); val triggered = Ref.BooleanRef()
        // A main-looper handler, so the long-press runnable posted by handleTouch runs on the UI
        // thread.
        val handler = Handler(Looper.getMainLooper())
        // Fires only if the finger is held without cancelling the long press. Setting both flags
        // makes the later ACTION_UP count as the end of a drag rather than a tap, and the alpha of
        // 0.6 marks the thumbnail being dragged.
        val longPressRunnable = Runnable {
            triggered.element = true
            moved.element = true
            iv.alpha = 0.6f
            Toast.makeText(this@ScanCaptureActivity, L10n.t("拖动缩略图调整顺序"), Toast.LENGTH_SHORT).show()
        }
        // idx is fixed when the view is created, which is why the strip is rebuilt after every
        // reorder or delete.
        iv.setOnTouchListener(ScanCaptureTouchListener(downX, downY, moved, triggered, handler, longPressRunnable, this, idx, iv))
        filmstrip.addView(iv)
    }

    /** 根据触点坐标找到对应的横条缩略图索引 */
    private fun hitTestStrip(rawX: Float, rawY: Float): Int {
        // Compares raw screen coordinates with each child's on-screen bounds, edges included. For
        // example, a child at screen x = 100 that is 132 px wide matches rawX from 100 to 232.
        // Returns -1 when no child contains the point.
        for (i in 0 until filmstrip.childCount) {
            val v = filmstrip.getChildAt(i)
            val loc = IntArray(2); v.getLocationOnScreen(loc)
            if (rawX >= loc[0] && rawX <= loc[0] + v.width && rawY >= loc[1] && rawY <= loc[1] + v.height) {
                return i
            }
        }
        return -1
    }

    /**
     * Dims only the target to 0.35 and sets every other thumbnail, the dragged one included, back
     * to full opacity, so the 0.6 drag marker is replaced.
     */
    private fun highlightStrip(target: Int) {
        for (i in 0 until filmstrip.childCount) {
            filmstrip.getChildAt(i).alpha = if (i == target) 0.35f else 1f
        }
    }

    /**
     * Called on every drag release, before the strip is either rebuilt or left as it is.
     */
    private fun clearStripHighlight() {
        for (i in 0 until filmstrip.childCount) filmstrip.getChildAt(i).alpha = 1f
    }

    /** 重建缩略图条(排序/删除后调用) */
    private fun rebuildStrip() {
        // Used only after a drag reorder, which keeps the page count the same. The label is set
        // directly here, and btnDone is not changed.
        filmstrip.removeAllViews()
        ScanSession.list().forEachIndexed { i, p -> addToStrip(p, i) }
        tvPageCount.text = String.format(L10n.t("已拍 %s 页 · 点缩略图编辑 · 长按拖动排序"), ScanSession.count())
    }

    /** 上下文菜单: 删除/上移/下移 */
    private fun showPageActions(idx: Int) {
        // The list is built to suit the position. The first page gets no "move forward" item and
        // the last page gets no "move backward" item, so a single page offers only delete.
        val n = ScanSession.count()
        val items = ArrayList<CharSequence>()
        if (idx > 0) items.add(L10n.t("⬅ 向前移动"))
        if (idx < n - 1) items.add(L10n.t("➡ 向后移动"))
        items.add(L10n.t("🗑 删除此页"))
        // The title shows a 1-based page number: idx 0 of 3 reads as page 1 of 3.
        AlertDialog.Builder(this)
            .setTitle(String.format(L10n.t("第 %s 页 / 共 %s 页"), idx + 1, n))
            .setItems(items.toTypedArray()) { _, which ->
                val sel = items[which]
                // The choice is matched by comparing label text, because the list position of each
                // item depends on which items were added. Any other text falls through to delete.
                when {
                    sel == L10n.t("⬅ 向前移动") -> ScanSession.move(idx, idx - 1)
                    sel == L10n.t("➡ 向后移动") -> ScanSession.move(idx, idx + 1)
                    else -> ScanSession.removeAt(idx)
                }
                // 重建缩略图条
                filmstrip.removeAllViews()
                // Rebuilding gives every thumbnail its new session index. updatePageCount then
                // updates the count and the Done button after a delete.
                ScanSession.list().forEachIndexed { i, p -> addToStrip(p, i) }
                updatePageCount()
            }
            .setNegativeButton(L10n.t("取消"), null)
            .show()
    }

    /**
     * Button taps come through here: the mode is applied first, then reported through
     * WorksApi.trackScan.
     */
    private fun pick(m: Int) {
        setMode(m)
        WorksApi.trackScan(m)
    }

    /**
     * All padding and margin values are dp values converted to pixels with the display density.
     */
    private fun makeToggle(label: String): TextView = TextView(this).apply {
        val density = resources.displayMetrics.density
        text = label; textSize = 12f; gravity = Gravity.CENTER
        setPadding((14 * density).toInt(), (5 * density).toInt(), (14 * density).toInt(), (5 * density).toInt())
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMarginStart((10 * density).toInt())
        }
    }
    /**
     * Uses the same on/off colours as the mode buttons in setMode.
     */
    private fun applyToggleStyle(b: TextView, on: Boolean) {
        b.setBackgroundColor(if (on) 0xFF3FD0C9.toInt() else 0x33FFFFFF)
        b.setTextColor(if (on) 0xFF16191C.toInt() else 0xFFFFFFFF.toInt())
    }
    private fun applyToggleUi() {
        applyToggleStyle(btnMagnifier, magnifierOn)
        applyToggleStyle(btnCenterDot, centerDotOn)
    }

    /**
     * ScanSession.mode is the value that both importImage and processCaptured read to choose their
     * pipeline.
     */
    private fun setMode(m: Int) {
        ScanSession.mode = m
        // ids and modes are parallel arrays in the same order: button i is highlighted exactly
        // when modes[i] equals m.
        val ids = intArrayOf(R.id.btnModeWord, R.id.btnModeSign, R.id.btnModeWhite, R.id.btnModeColor, R.id.btnModePaper)
        val modes = intArrayOf(MODE_WORD, MODE_SIGN, MODE_WHITE, MODE_ID, MODE_PAPER)
        ids.forEachIndexed { i, id ->
            val b = findViewById<Button>(id); val on = modes[i] == m
            b.setBackgroundColor(if (on) 0xFF3FD0C9.toInt() else 0x33FFFFFF)
            b.setTextColor(if (on) 0xFF16191C.toInt() else 0xFFFFFFFF.toInt())
        }
        // MODE_WHITE and any value not listed fall through to the default "scan" label.
        findViewById<TextView>(R.id.tvModeChip).text = when (m) {
            MODE_SIGN -> L10n.t("签名")
            MODE_PAPER -> L10n.t("试卷")
            MODE_WORD -> L10n.t("转Word")
            MODE_ID -> L10n.t("证件")
            else -> L10n.t("扫描")
        }
    }

    /**
     * The provider future completes asynchronously, and its listener runs on the main executor,
     * where binding and surface setup happen.
     */
    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                // KEEP_ONLY_LATEST drops frames while analyze is busy, so each call works on the
                // newest frame rather than a backlog.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(analysisExecutor) { image -> analyze(image) }

                val capture = ImageCapture.Builder().build()
                imageCapture = capture

                // Unbinding everything first means that calling startCamera again replaces the
                // bound use cases instead of adding to them.
                provider.unbindAll()
                provider.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis, capture
                )
            } catch (_: Throwable) { toast(L10n.t("相机启动失败")) }
        }, ContextCompat.getMainExecutor(this))
    }

    /** 取景帧：节流检测角点并更新叠层框 / 放大镜帧 */
    private fun analyze(image: ImageProxy) {
        // Runs on analysisExecutor. UI changes are therefore posted through runOnUiThread, while
        // the quad and map fields are written directly.
        val now = System.currentTimeMillis()
        // locked is true while a capture is processing, while the user is dragging, or once a
        // manual quad exists.
        val locked = processing || dragMode || manualNorm != null
        // 放大镜独立节流：锁框时仍刷新放大镜
        val needMag = magnifierOn && !processing && now - lastMagAt > 400
        // Every early return closes the ImageProxy, because ImageAnalysis does not deliver further
        // frames until the current one is closed.
        if (locked && !needMag) { image.close(); return }
        // Unlocked detection runs at most once every 500 ms. For example, with lastAt = 1000, a
        // frame at 1300 is dropped and a frame at 1500 is processed. Locked frames are limited
        // only by the 400 ms magnifier check.
        if (!locked && now - lastAt < 500) { image.close(); return }   // 锁框不吃节流
        if (!locked) lastAt = now
        val vw = overlay.width.toFloat(); val vh = overlay.height.toFloat()
        // The overlay has zero size before its first layout, and mapping into it would then divide
        // or scale by zero.
        if (vw <= 0f || vh <= 0f) { image.close(); return }
        val src = image.toBitmap()
        val rot = image.imageInfo.rotationDegrees
        // Rotating by rotationDegrees makes the frame upright, so its coordinates line up with the
        // on-screen preview.
        val frame = if (rot != 0) {
            val m = android.graphics.Matrix().apply { postRotate(rot.toFloat()) }
            val r = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
            if (r != src) src.recycle(); r
        } else src
        if (needMag) { lastMagAt = now; refreshMagnifierFrame(frame) }
        // When locked, the frame was needed only for the magnifier, so detection is skipped and
        // both buffers are released.
        if (locked) { frame.recycle(); image.close(); return }
        val fw = frame.width.toFloat(); val fh = frame.height.toFloat()
        // 映射与预览(PreviewView FILL_CENTER)一致：等比缩放居中
        mapS = maxOf(vw / fw, vh / fh); mapDx = (vw - mapS * fw) / 2f; mapDy = (vh - mapS * fh) / 2f
        mapIw = fw; mapIh = fh
        // 实时检测角点
        val raw = if (DocAligner.available) DocAligner.detect(frame) else null
        // The default quad is inset 8 % from the left and right and 18 % from the top and bottom
        // of the view; in a 1080-wide view it spans x = 86.4 to 993.6. It also seeds lastQuad, so
        // the first detection is smoothed from it.
        if (!defaultQuadSet) {   // 首帧出一个居中默认框
            defaultQuadSet = true
            val def = floatArrayOf(vw*0.08f,vh*0.18f, vw*0.92f,vh*0.18f, vw*0.92f,vh*0.82f, vw*0.08f,vh*0.82f)
            lastQuad = def; currentViewQuad = def.copyOf()
            runOnUiThread { overlay.setQuad(def) }
        }
        // The frame is freed here because raw is a separate coordinate array and no longer needs
        // the pixels.
        frame.recycle(); image.close()
        // With no detection, the previous quad and lastAutoNorm stay as they are, and the status
        // text is written only once.
        if (raw == null) {
            if (!aiTriedOnce) {
                aiTriedOnce = true
                val msg = if (!DocAligner.available) "AI模型未就绪(${DocAligner.initError ?: "加载中"}) · 请拖动绿框对齐" else L10n.t("AI未检出文档 · 请拖动绿框对齐后拍摄")
                runOnUiThread { tvStatus.text = msg }
            }
            return
        }
        val polyRaw = mapToView(raw, fw, fh, vw, vh)
        // 与上一帧框做平滑，抑制抖动
        val prev = lastQuad
        // Each new detection moves the quad 60 % of the way from the previous one. For example,
        // prev x = 100 and a new x = 200 give 160.
        val poly: FloatArray = when {
            prev == null -> polyRaw
            else -> FloatArray(8) { k -> prev[k] + (polyRaw[k] - prev[k]) * 0.6f }
        }
        lastQuad = poly
        currentViewQuad = poly.copyOf()
        // Stores the smoothed quad as frame fractions, which processCaptured falls back to when it
        // has neither a manual quad nor a fresh AI detection.
        lastAutoNorm = viewToNorm(poly)   // 拍照时用的点位
        runOnUiThread {
            overlay.setQuad(poly)
            tvStatus.text = L10n.t("AI 已对齐文档四角 ✓ 可拖动微调 · 点圆圈拍摄")
        }
    }

    /**
     * Written by the overlay's drag callback on the UI thread and read by analyze on the analysis
     * thread.
     */
    private var dragMode = false
    private var lastMagAt = 0L
    /**
     * A reused buffer: a new bitmap is allocated only when the target size changes.
     */
    private var magFrame: Bitmap? = null
    private fun refreshMagnifierFrame(frame: Bitmap) {
        val maxSide = 960f
        // The longest side is capped at 960 px and the frame is never upscaled. For example,
        // 1080×1920 gives a scale of 0.5 and a 540×960 buffer.
        val scale = minOf(1f, maxSide / maxOf(frame.width, frame.height))
        val tw = (frame.width * scale).toInt().coerceAtLeast(1)
        val th = (frame.height * scale).toInt().coerceAtLeast(1)
        var buf = magFrame
        if (buf == null || buf.width != tw || buf.height != th) {
            buf = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888); magFrame = buf
        }
        val target: Bitmap = buf
        val cvs = android.graphics.Canvas(target)
        val mm = android.graphics.Matrix().apply { setScale(tw.toFloat()/frame.width, th.toFloat()/frame.height) }
        cvs.drawBitmap(frame, mm, null)
        // The overlay receives the shared buffer itself, and later calls redraw into that same
        // bitmap. The magnifierOn check drops frames that arrive after the toggle is switched off.
        runOnUiThread { if (magnifierOn) overlay.setMagnifierFrame(target) }
    }

    /**
     * In view coordinates, and written only from analyze, where it serves as the previous quad for
     * smoothing.
     */
    internal var lastQuad: FloatArray? = null
    /**
     * Time of the last unlocked frame that went through detection; used for the 500 ms throttle in
     * analyze.
     */
    private var lastAt = 0L
    /** 帧坐标角点 → 取景视图坐标 */
    private fun mapToView(quad: FloatArray, iw: Float, ih: Float, vw: Float, vh: Float): FloatArray {
        // Uses the same fill-and-centre mapping as analyze and stores it again, so viewToNorm
        // always inverts the most recent mapping.
        val s = maxOf(vw / iw, vh / ih)
        val dx = (vw - iw * s) / 2f
        val dy = (vh - ih * s) / 2f
        mapS = s; mapDx = dx; mapDy = dy; mapIw = iw; mapIh = ih
        val out = FloatArray(8)
        // With s = 1.5, dx = 0 and dy = −60, the frame point (100, 200) maps to (150, 240) in the
        // view.
        for (i in 0 until 8 step 2) { out[i] = quad[i] * s + dx; out[i + 1] = quad[i + 1] * s + dy }
        return out
    }

    /** 视图坐标框 → 归一化点位 */
    internal fun viewToNorm(viewQuad: FloatArray): FloatArray {
        val out = FloatArray(8)
        // Undoes mapToView per coordinate: (view − offset) / s / frame size, then clamps to 0..1.
        // For example, y = 240 gives (240 + 60) / 1.5 / 1280 = 0.156. Corners dragged outside the
        // visible frame clamp to the edge.
        for (i in 0 until 8) out[i] = ((viewQuad[i] - if (i % 2 == 0) mapDx else mapDy) / mapS / (if (i % 2 == 0) mapIw else mapIh)).coerceIn(0f, 1f)
        return out
    }

    /** 两个框对应坐标的平均绝对差 */
    private fun quadDist(a: FloatArray, b: FloatArray): Float {
        var d = 0f
        for (i in 0 until 8) d += Math.abs(a[i] - b[i])
        return d / 8f
    }

    private fun capture() {
        // Does nothing until the camera is bound, and ignores taps while a capture is still being
        // processed.
        val cap = imageCapture ?: return
        if (processing) return
        processing = true
        // Callbacks run on the main executor. A successful image is handed to
        // onCaptureSuccessResult inside lifecycleScope, so that work is tied to the activity's
        // lifetime.
        cap.takePicture(ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                lifecycleScope.launch { onCaptureSuccessResult(image) }
            }
            // Clearing processing here lets the next shutter tap try again after a failure.
            override fun onError(e: ImageCaptureException) {
                processing = false
                toast(String.format(L10n.t("拍摄失败：%s"), e.message ?: ""))
            }
        })
    }

    /** 拍摄帧 → (原图, 增强图)：角点定位 + 透视校正 + 按模式增强 */
    internal fun processCaptured(image: ImageProxy): CaptureResult {
        // 1. 解码成 Bitmap + 旋转
        var bmp = image.toBitmap()
        // Rotation is applied before any corner detection, so pixel corners refer to the upright
        // image, just as in analyze.
        val rot = image.imageInfo.rotationDegrees
        if (rot != 0) {
            val m = android.graphics.Matrix().apply { postRotate(rot.toFloat()) }
            val r = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            if (r != bmp) bmp.recycle()
            bmp = r
        }
        // The ImageProxy is closed as soon as its bitmap exists; after this only bitmaps are used.
        image.close()
        // raw keeps the rotated full image and is returned as CaptureResult.raw, alongside the
        // enhanced page.
        val raw = bmp
        // 2. 拍摄瞬间用 AI 重新检测角点(像素坐标)；手动调整过边框则用手动框
        val aiOnCapture: FloatArray? = if (manualNorm == null && DocAligner.available) DocAligner.detect(bmp) else null
        // 顺序 [x0,y0, x1,y1, x2,y2, x3,y3] (TL,TR,BR,BL)
        val polyUp: FloatArray? = if (aiOnCapture != null) {
            // AI 给的点位向中心内缩 1%
            val inset = 0.99f
            // The centroid of the four corners. Each corner is pulled 1 % toward it; for x corners
            // of 0, 100, 100 and 0, icx = 50 and 100 becomes 99.5.
            val icx = (aiOnCapture[0]+aiOnCapture[2]+aiOnCapture[4]+aiOnCapture[6]) / 4f
            val icy = (aiOnCapture[1]+aiOnCapture[3]+aiOnCapture[5]+aiOnCapture[7]) / 4f
            val out = FloatArray(8)
            for (i in 0 until 8 step 2) {
                out[i] = icx + (aiOnCapture[i] - icx) * inset
                out[i + 1] = icy + (aiOnCapture[i + 1] - icy) * inset
            }
            out
        } else {
            // 手动框 / AI 未检出 → 用手动框 / 实时框的归一化点位换算成像素
            val norm = manualNorm ?: lastAutoNorm
            // Fractions are turned into pixels of the captured image. For example, x = 0.15 on a
            // 1080-px-wide image gives 162, clamped to the image bounds.
            if (norm != null && norm.size == 8) {
                val w0 = raw.width.toFloat()
                val h0 = raw.height.toFloat()
                FloatArray(8) { i -> if (i % 2 == 0) (norm[i] * w0).coerceIn(0f, w0) else (norm[i] * h0).coerceIn(0f, h0) }
            } else if (ScanSession.mode == MODE_ID) {
                ScanVision.detectQuad(bmp)   // 证件模式：传统检测兜底
            } else null
        }
        // With no corners from any source, a rectangle inset 5 % on every side is warped instead.
        val quadInput: FloatArray = polyUp ?: defaultQuadPixels(bmp)
        // 3. 透视校正
        var warped = ScanVision.warpPerspective(bmp, quadInput)
        // Only MODE_WHITE, MODE_WORD and MODE_PAPER run the model and restoration stages. MODE_ID
        // and MODE_SIGN skip them and still go through border trimming.
        val srEnabled = ScanSession.mode == MODE_WHITE || ScanSession.mode == MODE_WORD || ScanSession.mode == MODE_PAPER
        // 3.5 UVDoc 纸面翘曲展平 · 模型缺失则跳过
        if (srEnabled && uvUnwarper.available) {
            val flat = uvUnwarper.unwarp(warped)
            // Each stage's output is adopted only when it is non-null and a new bitmap; the
            // previous one is then recycled.
            if (flat != null && flat != warped) {
                warped.recycle()
                warped = flat
            }
        }
        // 3.6 裁掉暗色边框
        val trimmed = ScanVision.trimDarkBorders(warped)
        // Trimming runs in every mode, and the untrimmed bitmap is released whenever a new one is
        // returned.
        if (trimmed != warped) {
            warped.recycle()
            warped = trimmed
        }
        // 3.7 文字超分
        if (srEnabled && TextSuperRes.available) {
            // From this stage on, the previous bitmap is recycled only when it is not bmp, which
            // is kept because it is returned as raw.
            val up = TextSuperRes.enhance(warped)
            if (up != null && up != warped) {
                if (warped != bmp) warped.recycle()
                warped = up
            }
        }
        // 3.8 阴影去除
        if (srEnabled && GcnetShadowRemover.available) {
            // Shadow removal works on whatever the earlier stages produced: the upscaled bitmap if
            // super-resolution ran, or else the trimmed one.
            val after = GcnetShadowRemover.remove(warped)
            if (after != null && after != warped) {
                if (warped != bmp) warped.recycle()
                warped = after
            }
        }
        // Bleed-through suppression and finger removal do not check a model availability flag; in
        // the enhanced modes they always run, and their result is adopted only when it is a new
        // bitmap.
        if (srEnabled) {
            // 3.9 正反面透印去除
            val afterBleed = ScanRestore.suppressBleedThrough(warped)
            // Only a new bitmap replaces warped, which keeps bmp alive as the raw result.
            if (afterBleed != warped) {
                if (warped != bmp) warped.recycle()
                warped = afterBleed
            }
            // 3.10 手指覆盖去除
            val afterFinger = ScanRestore.removeFinger(warped)
            // Same replace-and-recycle rule as the bleed-through step.
            if (afterFinger != warped) {
                if (warped != bmp) warped.recycle()
                warped = afterFinger
            }
        }
        // 4. 模式处理流水线
        val purified = when (ScanSession.mode) {
            // At capture, MODE_WORD passes false to purifyWhite, unlike importImage, which passes
            // true for it.
            MODE_ID, MODE_WORD, MODE_SIGN -> ScanVision.purifyWhite(warped, false)
            MODE_PAPER -> ScanVision.purifyWhite(ScanVision.removePenInk(warped), true)   // 试卷：先去笔迹
            else -> ScanVision.purifyWhite(warped, true)
        }
        // 5. 锐化(签名/证件模式除外)
        val sharpened = if (ScanSession.mode != MODE_SIGN && ScanSession.mode != MODE_ID) {
            // MODE_SIGN and MODE_ID skip sharpening, so their purified bitmap is returned as the
            // enhanced result.
            val s = ScanVision.sharpen(purified, 0.22f)
            // Once the sharpened copy exists, purified is freed, unless it is the same bitmap as
            // warped, which is handled below.
            if (purified != warped) purified.recycle()
            s
        } else purified
        // 6. 回收中间图
        if (warped != bmp && warped != sharpened && warped != purified) warped.recycle()

        // The caller receives both bitmaps and owns them from here on.
        return CaptureResult(raw, sharpened)
    }

    /** 兜底默认：四边各内缩 5% 的矩形 */
    private fun defaultQuadPixels(bmp: Bitmap): FloatArray {
        // For example, a 1000×2000 bitmap gives the corners (50, 100), (950, 100), (950, 1900) and
        // (50, 1900), in the same TL, TR, BR, BL order as the detected quads.
        val w = bmp.width.toFloat(); val h = bmp.height.toFloat()
        return floatArrayOf(w*0.05f,h*0.05f, w*0.95f,h*0.05f, w*0.95f,h*0.95f, w*0.05f,h*0.95f)
    }

    /** processCaptured 返回：原图 + 增强图 */
    internal data class CaptureResult(val raw: Bitmap, val enhanced: Bitmap)

    /**
     * Passes the page's session index under the "index" extra.
     */
    private fun openEdit(idx: Int) {
        val intent = Intent(this, ScanEditActivity::class.java).apply {
            putExtra("index", idx)
        }
        startActivity(intent)
    }

    internal fun updatePageCount() {
        // The count comes from ScanSession, so it stays correct after imports, deletes and moves
        // alike.
        tvPageCount.text = String.format(L10n.t("已拍 %s 页 · 点缩略图编辑 · 长按排序/删除"), ScanSession.count())
        // The Done button is disabled and drawn at half opacity whenever the session has no pages.
        btnDone.isEnabled = ScanSession.count() > 0
        btnDone.alpha = if (ScanSession.count() > 0) 1f else 0.5f
    }

    /**
     * Rebuilding on every resume makes the strip match the session each time this screen comes
     * back to the front.
     */
    override fun onResume() {
        super.onResume()
        // 按当前会话重建缩略图
        filmstrip.removeAllViews()
        ScanSession.list().forEachIndexed { i, p -> addToStrip(p, i) }
        updatePageCount()
    }

    internal fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    override fun onDestroy() {
        super.onDestroy()
        // Ends the enhance view before the model objects are closed and the executors are shut
        // down.
        enhanceView.finishAndHide()
        // Both detectors are closed here, even though DocumentCornerModel is initialised only when
        // DocAligner is unavailable.
        DocAligner.close()
        DocumentCornerModel.close()
        // shutdown() stops new tasks but lets a task already queued or running finish.
        analysisExecutor.shutdown()
        pipelineExecutor.shutdown()
    }

    /**
     * handleTouch receives the activity and the shared Ref holders as arguments, so all state for
     * one thumbnail lives in the refs and no per-instance fields are needed.
     */
    companion object {
        /** 缩略图触摸：点按=编辑；长按 250ms 后拖动=重排，落回自身=页面菜单。状态放在共享的 Ref 里。 */
        fun handleTouch(downX: Ref.FloatRef, downY: Ref.FloatRef, moved: Ref.BooleanRef, triggered: Ref.BooleanRef,
                        handler: Handler, runnable: Runnable, activity: ScanCaptureActivity, index: Int,
                        imageView: ImageView, view: View, event: MotionEvent): Boolean {
            // Returning true for ACTION_DOWN is what makes the view receive the later MOVE and UP
            // events of the same gesture.
            return when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Every new press resets the start point and both flags, so nothing carries
                    // over from the previous gesture.
                    downX.element = event.x; downY.element = event.y; moved.element = false; triggered.element = false
                    // The long-press runnable fires 250 ms after the press unless a larger move or
                    // the release removes it first.
                    handler.postDelayed(runnable, 250)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (triggered.element && moved.element) {
                        // 不真正 move view(简单处理)：高亮目标位置
                        val target = activity.hitTestStrip(event.rawX, event.rawY)
                        // Only a different thumbnail under the finger is highlighted; over the
                        // dragged thumbnail itself, or outside the strip, the current highlight
                        // stays.
                        if (target >= 0 && target != index) activity.highlightStrip(target)
                        true
                    } else {
                        // 短移 = 点击; 长移 = 取消长按
                        if (Math.abs(event.x - downX.element) > 12 || Math.abs(event.y - downY.element) > 12) {
                            handler.removeCallbacks(runnable)
                        }
                        false
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Always cancels a pending long press, so it cannot fire after the finger has
                    // lifted.
                    handler.removeCallbacks(runnable)
                    // moved is true only once the long press has fired, so this branch handles the
                    // end of a drag.
                    if (moved.element) {
                        val target = activity.hitTestStrip(event.rawX, event.rawY)
                        activity.clearStripHighlight()
                        // A drop on another thumbnail moves the page there in ScanSession and
                        // rebuilds the strip with fresh indexes.
                        if (target >= 0 && target != index) {
                            // The strip is rebuilt after every move, so each thumbnail's captured
                            // index always matches its session position.
                            ScanSession.move(index, target)
                            activity.rebuildStrip()
                        } else if (target == index) {
                            imageView.alpha = 1f
                            activity.showPageActions(index)
                        } else {
                            // Released outside the strip: nothing changes except that the dragged
                            // thumbnail's opacity is restored.
                            imageView.alpha = 1f
                        }
                        true
                    } else if (!triggered.element && index >= 0) {
                        activity.openEdit(index)
                        true
                    } else {
                        // Returning false in the remaining cases leaves the event unhandled by
                        // this listener.
                        false
                    }
                }
                else -> false
            }
        }
    }
}

