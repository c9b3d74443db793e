/*
 * Loads a photo from the file path passed in the launching intent, corrects its white balance, and
 * lets the user restyle it with filters, crop ratios, sliders, one-tap recipes and an optional AI
 * enhancement before saving it to the gallery. Every edit ends in render(). It rebuilds currentBmp
 * from one base layer, which is the AI result, else the white-balanced image, else the decoded
 * original. It then applies face flash, crop, filter and slider adjustment in that order.
 * Background threads compute the photo review, the pose score and the aesthetic score, then post
 * the results to the UI thread. applyAuto reads the review's measures, so it uses its generic
 * preset until that review arrives.
 */
package com.galnebex.app

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.ScaleGestureDetector
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.galnebex.app.coach.AestheticScorer
import com.galnebex.app.databinding.ActivityEditorBinding
import com.galnebex.app.editor.ImageProcessor
import com.galnebex.app.portraitfix.GfpganRestorer
import com.galnebex.app.superres.SuperResEngine
import com.galnebex.app.works.WorksActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.concurrent.atomic.AtomicReference

class EditorActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEditorBinding

    /**
     * Never recycled here, and always the left ("before") side of the compare view and of the zoom
     * dialog.
     */
    internal lateinit var baseBitmap: Bitmap      // 解码所得的原图
    internal var wbBitmap: Bitmap? = null         // 自动白平衡后的底图
    /**
     * Output of the last render(). It is null until the first render and is read by save, zoom,
     * compare and AI enhancement.
     */
    internal var currentBmp: Bitmap? = null

    /**
     * One of the keys created in buildCropChips, passed unchanged to ImageProcessor.crop.
     */
    private var cropRatio = "free"
    /**
     * Must equal a filter chip's name for highlightFilter to mark a chip.
     */
    private var filterName = L10n.t("原图")
    /**
     * -1 means no face position is known. render() and applyAuto only use face flash when noseX is
     * 0 or more.
     */
    private var noseX = -1f
    private var noseY = -1f
    /**
     * Only applyAuto sets a positive value (0.85). Recipes and reset set it back to 0, while
     * filter chips and the review fix leave it unchanged.
     */
    private var faceFlashStrength = 0f   // 逆光补闪强度（一键美化检测到逆光时为正）

    /**
     * Keyed by the chip's name or ratio string, so the highlight loops can compare keys with the
     * selected value.
     */
    private val filterButtons = HashMap<String, Button>()
    private val cropButtons = HashMap<String, Button>()

    // 点评报告：构图点评 / 重拍建议
    private var review: ReviewResult? = null
    private var reviewExpanded = false   // 点评详情默认收起
    private var comparing = false        // 当前是否在左右滑动对比模式

    /** 一键配方：滤镜 + 亮度/对比/饱和/美颜 */
    private data class Recipe(val name: String, val filter: String, val b: Int, val c: Int, val s: Int, val beauty: Int)
    /**
     * Slider positions for b, c and s use 50 as neutral, and beauty 0 means off. For example, b =
     * 53 becomes (53 - 50) / 50 = 0.06 in render. buildVariants maps this list in order, so
     * thumbnail i applies recipes[i].
     */
    private val recipes = listOf(
        Recipe(L10n.t("自然清晰"), L10n.t("原图"), 53, 55, 54, 10),
        Recipe(L10n.t("氛围胶片"), L10n.t("胶片"), 50, 58, 46, 8),
        Recipe(L10n.t("人像出片"), L10n.t("清新"), 55, 54, 58, 40),
        Recipe(L10n.t("原片直出"), L10n.t("原图"), 50, 50, 50, 0)
    )
    private var variants: List<Bitmap>? = null

    // AI 增强（超分 + GFPGAN 人像修复）
    internal var superResEngine: SuperResEngine? = null
    /**
     * Both engines are created lazily on the first enhancement, reused afterwards, and closed in
     * onDestroy.
     */
    internal var gfpganRestorer: GfpganRestorer? = null
    /**
     * When set, render() uses it as the base layer instead of wbBitmap.
     */
    internal var aiEnhancedBitmap: Bitmap? = null    // 增强结果（后续调节在此基础上叠加）
    /** The layer render starts from, and AI enhancement takes: the enhanced result, else the white-balanced or base photo. */
    private val baseLayer: Bitmap get() = aiEnhancedBitmap ?: wbBitmap ?: baseBitmap
    internal var aiEnhanceJob: Job? = null
    /**
     * Read and written only on the main thread. It blocks a second enhancement while one is
     * running.
     */
    internal var aiEnhanceRunning = false
    /**
     * Decided once in onCreate from the shot context or the scene label.
     */
    internal var aiUsePortrait = false                // 当前场景是否人像（人像需先脸修复）

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val path = intent.getStringExtra("PATH") ?: ""
        // A missing path or an unreadable file falls back to a blank 100x100 bitmap. This way the
        // lateinit field is always set and every later step has an image.
        baseBitmap = BitmapFactory.decodeFile(path) ?: Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)

        // 自动白平衡（无参数）纠正偏色
        wbBitmap = ImageProcessor.autoWhiteBalance(baseBitmap)

        // 鼻尖位置（由拍摄页传入），逆光补闪以它为中心
        noseX = intent.getFloatExtra("NOSE_X", -1f)
        // The -1 default keeps face flash disabled when the capture screen sent no position.
        noseY = intent.getFloatExtra("NOSE_Y", -1f)

        // 场景 + 姿势上下文（用于点评与评分）
        val sceneLabel = intent.getStringExtra("SCENE_LABEL") ?: L10n.t("通用")
        val sceneSecret = intent.getStringExtra("SCENE_SECRET") ?: ""
        val poseName = intent.getStringExtra("POSE_NAME") ?: ""
        val poseTip = intent.getStringExtra("POSE_TIP") ?: ""
        // A null context skips pose scoring entirely. The empty-string defaults only hide the tip
        // lines in showReview.
        val shotCtx = intent.getSerializableExtra("SHOT_CONTEXT") as? ShotContext
        // 场景决定 AI 增强是否做人像修复
        val aiScene = (shotCtx?.scene ?: "").ifBlank { sceneLabel }
        aiUsePortrait = isPortraitScene(aiScene)

        // Chips are built before the first render so that highlightFilter and highlightCrop find
        // their buttons.
        buildFilterChips()
        buildCropChips()
        buildRecipeChips()
        // Runs after white balance because the thumbnails are built from wbBitmap.
        buildVariants()

        // These listeners fire only for user drags. Methods that set progress in code therefore
        // call render() themselves.
        binding.seekBright.setOnSeekBarChangeListener(simpleSlider { render() })
        binding.seekContrast.setOnSeekBarChangeListener(simpleSlider { render() })
        binding.seekSat.setOnSeekBarChangeListener(simpleSlider { render() })
        binding.seekBeauty.setOnSeekBarChangeListener(simpleSlider { render() })

        binding.btnAuto.setOnClickListener { applyAuto() }
        binding.btnReset.setOnClickListener { resetToOriginal() }
        // 点图片放大看（双指缩放）
        binding.imgPreview.setOnClickListener { showZoomImage(currentBmp) }
        // 对比模式下点某一侧放大看（左原图、右当前结果）
        binding.compareView.onSideClick = { isLeft -> showZoomImage(if (isLeft) baseBitmap else currentBmp) }
        binding.btnBack.setOnClickListener { finish() }
        binding.btnSave.setOnClickListener { saveCurrent() }
        // 点评报告：按点评一键美化
        binding.btnFixReview.setOnClickListener { applyReviewFix() }
        binding.compareView.setLabels(getString(R.string.compare_before), getString(R.string.compare_after))
        binding.btnCompare.setOnClickListener { toggleCompare() }
        // AI 画质增强（超分 + 人像修复）
        buildAiEnhanceButton()
        // Details start collapsed. The toggle below keeps the body, the fix button and the button
        // label in step.
        binding.tvReviewBody.visibility = android.view.View.GONE
        binding.btnFixReview.visibility = android.view.View.GONE
        binding.btnToggleReview.text = L10n.t("展开")
        binding.btnToggleReview.setOnClickListener {
            reviewExpanded = !reviewExpanded
            binding.tvReviewBody.visibility = if (reviewExpanded) android.view.View.VISIBLE else android.view.View.GONE
            binding.btnFixReview.visibility = if (reviewExpanded) android.view.View.VISIBLE else android.view.View.GONE
            binding.btnToggleReview.text = L10n.t(if (reviewExpanded) "收起" else "展开")
        }

        // 后台算点评 + 姿势评分，完成后在主线程填进点评区
        Thread {
            // A failing analysis becomes null, which makes showReview show its "unavailable" text.
            val r = runCatching { PhotoReview.analyze(baseBitmap) }.getOrNull()
            // 读历史记录 → 计算评分 → 写回历史
            val (bd, beforeEwma) = runCatching {
                // Scoring needs both the review measures and a shot context. The history is read
                // before record() so that the returned EWMA describes past shots only.
                if (r != null && r.measures != null && shotCtx != null) {
                    val store = PoseScoreStore(applicationContext)
                    val key = store.key(shotCtx.posture, shotCtx.scene, shotCtx.poseId)
                    val prev = store.get(key)
                    val b = AutoScore.compute(shotCtx, r.score, r.measures, prev?.ewma, prev?.count ?: 0)
                    store.record(key, b.total)
                    store.trim()
                    // Any exception in the store or scorer yields a pair of nulls, so the review
                    // still shows without a score breakdown.
                    b to prev?.ewma
                } else null to null
            }.getOrNull() ?: (null to null)
            // Views may only be touched on the UI thread, so the results are posted there.
            runOnUiThread { showReview(r, sceneLabel, sceneSecret, poseName, poseTip, bd, beforeEwma) }
        }.start()

        // 构图美学评分：在原图上算（不受滤镜/滑块影响），出错静默忽略
        Thread {
            runCatching {
                AestheticScorer.init(applicationContext)
                // A null score ends the thread and leaves tvAesthetic hidden. Exceptions are
                // swallowed by runCatching.
                val aes = AestheticScorer.score(baseBitmap) ?: return@Thread
                runOnUiThread {
                    // The score is shown with one decimal, so 7.26 appears as 7.3.
                    binding.tvAesthetic.text = String.format(
                        L10n.t("🎨 构图美学 %s/10 · %s · %s"),
                        "%.1f".format(aes.score), aes.grade, aes.advice)
                    binding.tvAesthetic.visibility = android.view.View.VISIBLE
                }
            }
        }.start()

        // The first render uses the default sliders and the white-balanced base.
        render()
    }

    /** 拍完即出的点评报告：一行总评 + 编号建议 + 这组的重拍方向 */
    private fun showReview(r: ReviewResult?, sceneLabel: String, sceneSecret: String, poseName: String, poseTip: String, breakdown: ScoreBreakdown? = null, beforeEwma: Float? = null) {
        // On a null review, the review field stays null, so applyReviewFix falls back to
        // applyAuto.
        if (r == null) {
            binding.tvReviewScore.text = L10n.t("点评暂不可用")
            binding.tvReviewBody.text = L10n.t("仍可使用下方「一键美化」与手动微调。")
            return
        }
        review = r
        // 评分明细在前，构图评语在后
        val bdText = if (breakdown != null) breakdown.detail + "\n" else ""
        // 与历史水平（写入本次前的 EWMA）对比
        val progress = if (breakdown != null && beforeEwma != null) {
            // toInt truncates toward zero. A total of 76.4 against 70.0 gives 6. A total of 69.5
            // against 70.0 gives -0.5, which truncates to 0 and is shown on the "+" branch.
            val d = (breakdown.total - beforeEwma).toInt()
            if (d >= 0) String.format(L10n.t(" · 📈 比你的历史水平 +%s"), d) else String.format(L10n.t(" · 📉 比你的历史水平 %s"), d)
        } else ""
        binding.tvReviewScore.text = String.format(L10n.t("%s 分 · %s · 系统评分"), r.score, r.grade) + progress
        val sb = StringBuilder()
        sb.append(bdText)
        sb.append(r.headline).append('\n')
        // Findings are numbered from 1, each with its problem, reason and next action.
        r.findings.forEachIndexed { i, f ->
            sb.append("${i + 1}. 【${f.tag}】${f.problem}\n")
            sb.append(String.format(L10n.t("   为什么：%s\n"), f.lesson))
            sb.append(String.format(L10n.t("   下次：%s\n"), f.action))
        }
        if (sceneSecret.isNotEmpty()) sb.append(String.format(L10n.t("· 场景秘籍（%s）：%s\n"), sceneLabel, sceneSecret))
        if (poseTip.isNotEmpty()) sb.append(String.format(L10n.t("· 姿势提示（%s）：%s\n"), poseName, poseTip))
        sb.append("\n这组还能怎么拍：\n")
        // Each idea is a pair of title and description for the given scene label.
        PhotoReview.shotIdeas(sceneLabel).forEachIndexed { i, idea ->
            sb.append("${i + 1}. ${idea.first}：${idea.second}\n")
        }
        // trimEnd removes the trailing newline left by the last appended line.
        binding.tvReviewBody.text = sb.toString().trimEnd()
        // The button label depends on whether the review's autoFix says a fix is needed.
        binding.btnFixReview.text = if (r.autoFix.needFix) "✨ 按点评一键美化（建议：${r.autoFix.filter}）" else L10n.t("✨ 一键微调（这张已不错）")
    }

    /** 应用点评给出的滤镜与滑块建议，并打开对比；还没有点评时走一键美化 */
    private fun applyReviewFix() {
        // With no review yet, the generic auto preset runs instead.
        val fix = review?.autoFix ?: run { applyAuto(); return }
        filterName = fix.filter
        cropRatio = "free"
        binding.seekBright.progress = fix.bright
        binding.seekContrast.progress = fix.contrast
        binding.seekSat.progress = fix.sat
        binding.seekBeauty.progress = fix.beauty
        highlightFilter(filterName)
        highlightCrop(cropRatio)
        // Progress was set in code, so the slider listeners did not render. The explicit call is
        // needed.
        render()
        // The compare view is only opened, never closed, so tapping the fix again keeps it
        // visible.
        if (!comparing) toggleCompare()
        Toast.makeText(this, fix.summary, Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds one button per filter into filterRow and records it in filterButtons.
     */
    private fun buildFilterChips() {
        listOf(L10n.t("原图"), L10n.t("清新"), L10n.t("胶片"), L10n.t("暖阳"), L10n.t("黑白"), L10n.t("复古")).forEach { name ->
            val b = Button(this).apply { text = name; textSize = 12f }
            b.setOnClickListener {
                // Picking a filter sets the sliders back to neutral (50/50/50, beauty 0). It keeps
                // the crop, the AI base and any face flash.
                filterName = name
                binding.seekBright.progress = 50
                binding.seekContrast.progress = 50
                binding.seekSat.progress = 50
                binding.seekBeauty.progress = 0
                highlightFilter(name)
                render()
                Toast.makeText(this, String.format(L10n.t("滤镜：%s · 微调已归零"), name), Toast.LENGTH_SHORT).show()
            }
            filterButtons[name] = b
            binding.filterRow.addView(b)
        }
        highlightFilter(filterName)
    }

    /**
     * A name that matches no key leaves every chip grey.
     */
    private fun highlightFilter(name: String) {
        filterButtons.forEach { (k, b) ->
            b.setBackgroundColor(if (k == name) 0xFF3FD0C9.toInt() else 0xFFE0E0E0.toInt())
            b.setTextColor(if (k == name) 0xFF04201E.toInt() else 0xFF222222.toInt())
        }
    }

    private fun buildCropChips() {
        // These strings are passed straight to ImageProcessor.crop. Only "free" gets a different
        // visible label.
        listOf("free", "1:1", "4:5", "3:4", "16:9").forEach { r ->
            val label = if (r == "free") L10n.t("自由") else r
            val b = Button(this).apply { text = label; textSize = 12f }
            b.setOnClickListener { cropRatio = r; highlightCrop(r); render() }
            cropButtons[r] = b
            binding.cropRow.addView(b)
        }
        highlightCrop(cropRatio)
    }

    private fun highlightCrop(r: String) {
        cropButtons.forEach { (k, b) ->
            b.setBackgroundColor(if (k == r) 0xFF3FD0C9.toInt() else 0xFFE0E0E0.toInt())
            b.setTextColor(if (k == r) 0xFF04201E.toInt() else 0xFF222222.toInt())
        }
    }

    /**
     * Each stage takes the previous stage's output. Face flash runs before crop, so the nose
     * coordinates refer to the uncropped image.
     */
    fun render() {
        val afterAi = baseLayer   // 白平衡后的底（有 AI 增强就用它）
        var src = afterAi
        if (faceFlashStrength > 0f && noseX >= 0f) src = ImageProcessor.faceFlash(src, noseX, noseY, faceFlashStrength)  // 逆光补闪
        var out = ImageProcessor.crop(src, cropRatio)
        out = ImageProcessor.filter(out, filterName)
        // Maps progress onto -1..1 around 50. For example, 75 gives 0.5 and 0 gives -1. Beauty
        // instead maps 0..100 onto 0..1, so 40 gives 0.4.
        val b = (binding.seekBright.progress - 50) / 50f     // -1..1
        val c = (binding.seekContrast.progress - 50) / 50f
        val s = (binding.seekSat.progress - 50) / 50f
        val beauty = binding.seekBeauty.progress / 100f
        currentBmp = ImageProcessor.adjust(out, b, c, s, beauty)
        binding.imgPreview.setImageBitmap(currentBmp)
        // 对比模式下同步刷新（左原图，右当前结果）
        if (comparing && currentBmp != null) binding.compareView.setImages(baseBitmap, currentBmp!!)
    }

    /** 开/关 局部滑块对比（before=原图，after=当前合成） */
    private fun toggleCompare() {
        // The flag flips first. It is set back to false if there is no result to compare yet.
        comparing = !comparing
        if (comparing) {
            val out = currentBmp ?: run { comparing = false; return }
            // 开对比时自动收起点评详情
            if (reviewExpanded) {
                reviewExpanded = false
                binding.tvReviewBody.visibility = android.view.View.GONE
                binding.btnFixReview.visibility = android.view.View.GONE
                binding.btnToggleReview.text = L10n.t("展开")
            }
            binding.compareView.setImages(baseBitmap, out)
            binding.compareView.visibility = android.view.View.VISIBLE
            binding.btnCompare.text = L10n.t("关闭对比")
            Toast.makeText(this, L10n.t("左原片 · 右美化 · 拖分割线看差异 · 点图片放大"), Toast.LENGTH_SHORT).show()
        } else {
            binding.compareView.visibility = android.view.View.GONE
            binding.btnCompare.text = L10n.t("↔ 左右对比")
        }
    }

    // ── AI 画质增强（超分 + GFPGAN 人像修复）──

    /** 动态插入「AI 增强」按钮 */
    private fun buildAiEnhanceButton() {
        val b = Button(this).apply {
            text = L10n.t("AI 增强")
            textSize = 12f
            isAllCaps = false
            // Zero width with weight 1 makes the button share actionRow's width with the other
            // weighted children.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        b.setOnClickListener { startAiEnhance(b) }
        binding.actionRow.addView(b)
    }

    /** 当前场景是否人像：人像需要脸修复（GFPGAN）；风景/静物等只做背景超分。 */
    private fun isPortraitScene(label: String): Boolean {
        // 人像类场景（需要脸修复）：半身/自拍/合照/儿童/情侣/证件照
        return Scene.values().any { (it.label == label || it.labelEn == label || it.name == label) && (
                it == Scene.PORTRAIT || it == Scene.SELFIE || it == Scene.GROUP ||
                it == Scene.KIDS || it == Scene.COUPLE || it == Scene.IDPHOTO) }
    }

    /** 可在任意线程调用，按钮文字在主线程更新。 */
    fun aiProgress(btn: Button, text: String) {
        runOnUiThread { btn.text = text }
    }

    /** 触发 AI 增强：模型未就绪时先下载（按钮显示进度）。 */
    private fun startAiEnhance(btn: Button) {
        // Ignores taps while an enhancement is in flight. The button is also disabled until it
        // finishes.
        if (aiEnhanceRunning) return
        // The model takes the unedited base layer: render lays filter, crop and sliders over its result.
        val src = currentBmp?.let { baseLayer } ?: run {
            Toast.makeText(this, L10n.t("没有可增强的图片"), Toast.LENGTH_SHORT).show(); return
        }
        aiEnhanceRunning = true
        btn.isEnabled = false
        aiProgress(btn, L10n.t("AI 增强中…"))
        // lifecycleScope ties the job to the activity, and onDestroy also cancels it explicitly.
        aiEnhanceJob = lifecycleScope.launch {
            val result = AtomicReference<Bitmap?>()
            val err = AtomicReference<String?>()
            try {
                // 超分，或人像场景的 GFPGAN 修复（AiEnhanceWork）
                withContext(Dispatchers.IO) { runAiEnhance(this@EditorActivity, result, src, err, btn) }
            } catch (t: Throwable) {
                // Any failure is reduced to a message. The main-thread block below then reports it
                // instead of changing the image.
                err.set(t.message ?: L10n.t("未知错误"))
            }
            // Runs on every outcome, so the button and the running flag are always restored.
            withContext(Dispatchers.Main) { finishAiEnhance(this@EditorActivity, btn, result, err) }
        }
    }

    /** 模型下载期间每 200ms 刷新按钮上的下载进度，直到完成或协程取消。 */
    suspend fun pollDownload(scope: CoroutineScope, btn: Button, done: () -> Boolean, progress: () -> Float) {
        while (scope.isActive && !done()) {
            aiProgress(btn, String.format(L10n.t("正在下载模型 %s%%"), (progress() * 100).toInt()))
            delay(200)
        }
    }

    /** 返回原图：丢掉 AI 增强结果 + 所有调节，明确区分"原图 vs 美化"。 */
    private fun resetToOriginal() {
        // 换掉增强底版：render 会改用 wbBitmap；增强 bitmap 不再引用后回收
        val old = aiEnhancedBitmap
        if (old != null && old !== baseBitmap && old !== currentBmp) old.recycle()
        aiEnhancedBitmap = null
        filterName = L10n.t("原图")    // 滤镜回到「原图」
        cropRatio = "free"
        faceFlashStrength = 0f        // 清掉逆光补闪
        binding.seekBright.progress = 50
        binding.seekContrast.progress = 50
        binding.seekSat.progress = 50
        binding.seekBeauty.progress = 0
        highlightFilter(filterName)
        highlightCrop(cropRatio)
        // Closes the compare view before re-rendering, so the reset image shows alone.
        if (comparing) toggleCompare()
        render()
        Toast.makeText(this, L10n.t("↩\uFE0F 已恢复原图（仅保留自动白平衡）"), Toast.LENGTH_SHORT).show()
    }

    /** 一键配方按钮：滤镜 + 微调参数 */
    private fun buildRecipeChips() {
        recipes.forEach { r ->
            val b = Button(this).apply { text = r.name; textSize = 12f; isAllCaps = false }
            b.setOnClickListener { applyRecipe(r) }
            binding.recipeRow.addView(b)
        }
    }

    /** 后台为每个配方生成缩略预览（白平衡底图 + 配方参数），点击即套用。 */
    private fun buildVariants() {
        Thread {
            val src = wbBitmap ?: baseBitmap
            val vs = recipes.map { r ->
                val f = ImageProcessor.filter(src, r.filter)
                val b = (r.b - 50) / 50f; val c = (r.c - 50) / 50f; val s = (r.s - 50) / 50f
                Bitmap.createScaledBitmap(ImageProcessor.adjust(f, b, c, s, r.beauty / 100f), 120, 160, true)
            }
            runOnUiThread {
                variants = vs
                // Clearing first means a repeated call replaces the thumbnails instead of
                // duplicating them.
                binding.variantRow.removeAllViews()
                vs.forEachIndexed { i, bmp ->
                    val iv = android.widget.ImageView(this).apply {
                        setImageBitmap(bmp); adjustViewBounds = true
                        scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                        layoutParams = android.widget.LinearLayout.LayoutParams(dp(72), dp(96)).apply {
                            setMargins(0, 0, dp(6), 0)
                        }
                        setOnClickListener { applyRecipe(recipes[i]) }
                    }
                    binding.variantRow.addView(iv)
                }
            }
        }.start()
    }

    /**
     * Converts dp to pixels, truncated. At a density of 2.75, 72 dp gives 198 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Sets crop and face flash back to their defaults, copies the recipe's slider values, then
     * renders explicitly because code-set progress does not trigger the listeners.
     */
    private fun applyRecipe(r: Recipe) {
        filterName = r.filter
        cropRatio = "free"
        faceFlashStrength = 0f   // 换配方时清掉逆光补闪
        binding.seekBright.progress = r.b
        binding.seekContrast.progress = r.c
        binding.seekSat.progress = r.s
        binding.seekBeauty.progress = r.beauty
        highlightFilter(filterName)
        highlightCrop(cropRatio)
        render()
        if (!comparing) toggleCompare()
        Toast.makeText(this, String.format(L10n.t("已套用「%s」· 拖动对比看变化"), r.name), Toast.LENGTH_SHORT).show()
    }

    private fun applyAuto() {
        // 按点评测得的信号选档：逆光 / 偏暗 / 通用；点评还没算完就用通用档
        val m = review?.measures
        // Backlight is checked first, so a photo that is both dark and backlit gets the backlit
        // preset. For example, backlitGap 0.2 means backlit, and mean 0.35 with darkRatio 0.3
        // means dark.
        val backlit = m != null && (m.backlit || m.backlitGap > 0.18f)
        val dark = m != null && (m.mean < 0.40f || m.darkRatio > 0.45f)
        // (滤镜, 亮度, 对比) to 美颜
        val (params, beauty) = when {
            backlit -> Triple(L10n.t("原图"), 54, 56) to 30
            dark    -> Triple(L10n.t("原图"), 58, 55) to 25
            else    -> Triple(L10n.t("清新"), 53, 56) to 35
        }
        val (fil, b, c) = params
        filterName = fil
        cropRatio = "free"
        // 逆光且有人脸位置时，再对脸部补光
        faceFlashStrength = if (backlit && noseX >= 0f) 0.85f else 0f
        binding.seekBright.progress = b
        binding.seekContrast.progress = c
        binding.seekSat.progress = 56
        binding.seekBeauty.progress = beauty
        highlightFilter(filterName)
        highlightCrop(cropRatio)
        render()
        if (!comparing) toggleCompare()   // 默认进对比模式，原片 vs 美化一目了然（点图放大）
        val msg = when {
            backlit -> L10n.t("✨ 检测到逆光 · 已针对性提亮（左原片右成片）")
            dark    -> L10n.t("✨ 检测到偏暗 · 已提亮（左原片右成片）")
            else    -> L10n.t("✨ 已美化 · 左原片右成片，点图片可放大")
        }
        Toast.makeText(this, L10n.t(msg), Toast.LENGTH_SHORT).show()
    }

    /** 点图片放大：双指缩放 */
    private fun showZoomImage(bmp: Bitmap?) {
        if (bmp == null) return
        val iv = ImageView(this).apply {
            scaleType = ImageView.ScaleType.MATRIX
            setBackgroundColor(0)
            setImageBitmap(bmp)
        }
        val container = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(24, 24, 24))
            addView(iv, FrameLayout.LayoutParams(-1, -1))
        }
        val m = Matrix()
        var fitScale = 1f
        var curScale = 1f
        // 布局完成后把图片等比居中放进视图
        iv.post {
            val vw = iv.width.toFloat(); val vh = iv.height.toFloat()
            // Skips fitting when either size is zero, which avoids division by zero.
            if (vw <= 0 || vh <= 0 || bmp.width <= 0 || bmp.height <= 0) return@post
            fitScale = minOf(vw / bmp.width, vh / bmp.height)
            m.setScale(fitScale, fitScale)
            m.postTranslate((vw - bmp.width * fitScale) / 2f, (vh - bmp.height * fitScale) / 2f)
            iv.imageMatrix = m
            curScale = fitScale
        }
        val scaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Zoom is capped at five times the fit scale. With fitScale 0.36 the cap is 1.8, so a
            // factor of 1.25 at curScale 1.6 is reduced to 1.8 / 1.6 = 1.125.
            override fun onScale(d: ScaleGestureDetector): Boolean {
                var f = d.scaleFactor
                val maxS = fitScale * 5f
                if (curScale * f > maxS) f = if (curScale <= 0f) 1f else maxS / curScale
                curScale *= f
                m.postScale(f, f, d.focusX, d.focusY)
                iv.imageMatrix = m
                return true
            }
        })
        // Every touch is passed to the scale detector and consumed.
        iv.setOnTouchListener { _, e ->
            scaleDetector.onTouchEvent(e)
            true
        }
        val dialog = AlertDialog.Builder(this).setView(container)
            .setNegativeButton(L10n.t("关闭"), null).create()
        dialog.show()
        // -1 is MATCH_PARENT, so the dialog fills the screen.
        dialog.window?.setLayout(-1, -1)
    }

    override fun onDestroy() {
        // The job is cancelled first, so no enhancement result is applied after the engines close.
        aiEnhanceJob?.cancel(); aiEnhanceJob = null
        // 释放超分/修脸引擎
        superResEngine?.cancel()
        runCatching { superResEngine?.close(); gfpganRestorer?.close() }
        superResEngine = null; gfpganRestorer = null
        // 回收 AI 增强结果（不与原图/白平衡图/当前结果共用时）
        aiEnhancedBitmap?.takeIf { it !== baseBitmap && it !== wbBitmap && it !== currentBmp }?.recycle()
        aiEnhancedBitmap = null
        super.onDestroy()
    }

    private fun saveCurrent() {
        // The export event is tracked before the null check, so it is recorded even when there is
        // nothing to save.
        Track.photoExport(lifecycleScope)  // 埋点：导出
        val bmp = currentBmp ?: return
        val name = "摆拍王_" + System.currentTimeMillis()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+：直写 MediaStore，无需存储权限
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.jpg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + L10n.t("/摆拍王"))
                // IS_PENDING = 1 hides the entry from other apps while the bytes are written. It
                // is set to 0 afterwards to publish the entry.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            if (uri == null) { toastSaveFailed(); return }
            val ok = runCatching {
                // Yields compress()'s result. A null output stream or an exception counts as
                // failure.
                contentResolver.openOutputStream(uri)?.use { out -> bmp.compress(Bitmap.CompressFormat.JPEG, 92, out) } ?: false
            }.getOrDefault(false)
            // On failure the half-created MediaStore row is deleted before reporting the error.
            if (!ok) { contentResolver.delete(uri, null, null); toastSaveFailed(); return }
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            contentResolver.update(uri, values, null, null)
            showSavedDialog()
        } else {
            // Android 9 及以下：用旧 API，需 WRITE_EXTERNAL_STORAGE 权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_STORAGE)
                return
            }
            @Suppress("DEPRECATION")
            val ok = runCatching {
                MediaStore.Images.Media.insertImage(contentResolver, bmp, name, L10n.t("摆拍王 拍摄"))
            }.getOrNull() != null
            if (ok) showSavedDialog() else Toast.makeText(this, L10n.t("保存失败，请检查存储权限"), Toast.LENGTH_SHORT).show()
        }
    }

    /** 保存成功弹窗：相册位置 + 点评分/等级 + 晒到作品广场 */
    private fun showSavedDialog() {
        val r = review
        val line1 = if (r != null) "这张 ${r.score} 分 · ${r.grade}" else null
        val msg = StringBuilder(L10n.t("照片已存到 系统相册 ›「摆拍王」"))
        if (!line1.isNullOrBlank()) msg.append('\n').append(line1)
        msg.append("\n\n同个场景换个姿势或背景，再拍一张更出片 ✨")
        AlertDialog.Builder(this)
            .setTitle(L10n.t("已保存 ✨")).setMessage(msg.toString())
            .setPositiveButton(L10n.t("好的"), null)
            .setNeutralButton(L10n.t("晒到作品广场")) { _, _ ->
                Track.share(lifecycleScope)   // 埋点：分享
                // 把当前结果存到缓存再带入作品页
                val bmp = currentBmp ?: return@setNeutralButton
                // The cached file's path is handed to WorksActivity.startWithPhoto.
                val path = saveBitmapToCache(this, bmp, "share_${System.currentTimeMillis()}.jpg")
                WorksActivity.startWithPhoto(this, path)
            }
            .show()
    }

    private fun toastSaveFailed() = Toast.makeText(this, L10n.t("保存失败，请检查存储空间"), Toast.LENGTH_SHORT).show()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Retries the save only when this request code came back with its first permission
        // granted.
        if (requestCode == REQ_STORAGE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            saveCurrent()
        } else {
            Toast.makeText(this, L10n.t("没有存储权限，无法保存到图库"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Calls onChange only when fromUser is true, so changes made in code do not re-render.
     */
    private fun simpleSlider(onChange: () -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(s: SeekBar?, p: Int, fromUser: Boolean) { if (fromUser) onChange() }
        override fun onStartTrackingTouch(s: SeekBar?) {}
        override fun onStopTrackingTouch(s: SeekBar?) {}
    }

    companion object {
        /**
         * Request code shared by requestPermissions and the result check.
         */
        private const val REQ_STORAGE = 21
    }
}
