/*
 * Picks a camera scene for each frame in three stages. First, a paper-pixel ratio can return
 * DOCUMENT before any model work. Next, a quantized 1001-class TFLite model's top-5 labels are
 * matched against four keyword groups and fused with front-camera, person and darkness signals.
 * Last, FrameAnalyzer.detectScene answers whenever the model is missing, unsure or throws. init
 * must succeed before classify can reach the model, and until then every non-document frame gets
 * the heuristic answer. classify and close lock the instance, so the shared input buffer, output
 * array and interpreter are never used by two calls at once.
 */
package com.galnebex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kotlin.math.max
import kotlin.math.min
import org.tensorflow.lite.Interpreter

/**
 * 端侧 TFLite 场景分类器（三级回退）。
 *
 * 第1级 启发式文档检测：白底纸面占比 ≥0.38 → document。先于 CNN 执行。
 *
 * 第2级 CNN + 语义组融合：mobilenet_v1_1.0_224_quant（ImageNet 1001 类）。
 *   不做单点贴标签，而是读 top-5 中**语义命中类别的分数和**做多数表决；
 *   只有多重命中才触发 food / landscape / portrait 强判；
 *   并加入 plant 语义组，命中 flower / fern / potted_plant 等 → 植物。
 *
 * 第3级 启发式 detectScene 兜底。
 */
class TfliteSceneClassifier(private val context: Context) {

    /**
     * Set true only by a successful init, and set false by a failed init or by close; being
     * volatile, other threads read it without taking the lock.
     */
    @Volatile
    var available = false
        private set

    /**
     * Holds the exception class and message from the latest failed init or inference; a later
     * success does not clear it.
     */
    @Volatile
    var initError: String? = null
        private set

    private var interpreter: Interpreter? = null
    /**
     * Index-aligned with the model's output slots; an index past the end is handled by the lookups
     * in classify.
     */
    private var labels: List<String> = emptyList()

    /**
     * Reused model input: 224 × 224 pixels × 3 bytes = 150,528 bytes of uint8 R, G, B in row
     * order.
     */
    private val inputBuf = ByteBuffer.allocateDirect(IMG * IMG * 3).order(ByteOrder.nativeOrder())
    /**
     * Output shape [1][1001]; each signed byte is read as an unsigned 0–255 score.
     */
    private val output = Array(1) { ByteArray(NUM_CLASSES) }

    companion object {
        private const val MODEL_PATH = "models/scene_mobilenet_v1_1.0_224_quant.tflite"
        private const val LABEL_PATH = "models/imagenet_labels.txt"
        private const val IMG = 224
        private const val NUM_CLASSES = 1001
        // 只在 top-1 置信 ≥0.35（量化分数 /255 后）才相信语义结论
        private const val MIN_CONF = 0.35f

        // —— 语义组（ImageNet 类标签，小写）——
        private val FOOD_WORDS = listOf(
            "pizza", "cheeseburger", "hotdog", "burrito", "guacamole", "carbonara",
            "spaghetti", "meat loaf", "potpie", "ice cream", "doughnut", "pretzel",
            "bagel", "custard apple", "pineapple", "banana", "strawberry", "broccoli",
            "cauliflower", "artichoke", "acorn squash", "butternut squash", "apricot",
            "pomegranate", "fig", "lemon", "orange", "bell pepper", "head cabbage",
            "cucumber", "mushroom", "cauliflower", "eggplant", "chocolate sauce",
            "trifle", "casserole", "mashed potato", "french loaf", "sushi", "noodle",
            "curry", "sandwich", "pastry", "cookie", "cake",
            "soup bowl", "mixing bowl", "hot pot", "consomme"
        )
        // 风景/户外：只取 ImageNet 里的户外场景类（alp/cliff/lakeside/valley/waterfall/canyon/glacier 等）
        private val LAND_WORDS = listOf(
            "alp", "cliff dwelling", "cliff", "lakeside", "lakeshore", "seashore",
            "valley", "volcano", "geyser", "promontory", "sandbar", "coral reef",
            "waterfall", "canyon", "glacier", "mountain tent", "alpine",
            "breakwater", "dam", "viaduct", "suspension bridge", "lighthouse"
        )
        // 花草/树木单独一组（命中 → 植物模式）
        private val PLANT_WORDS = listOf(
            "daisy", "rose", "tulip", "sunflower", "orchid", "lily",
            "hyacinth", "flowerpot", "potted plant", "houseplant", "fern", "bush",
            "shrub", "tree", "pine", "maple", "oak", "palm", "cactus"
        )
        // 人像：人穿戴这类
        private val PERSON_WORDS = listOf(
            "sunglass", "lipstick", "gown", "kimono", "sarong", "abaya",
            "maillot", "bikini", "miniskirt", "trench coat", "fur coat", "sombrero",
            "bonnet", "cravat", "bow tie", "wig", "scarf", "military uniform",
            "groom", "bride", "ski mask"
        )
        // Each group's words as whole words (a plural too), compiled once.
        private fun wordsRegex(words: List<String>) = Regex(words.joinToString("|", "\\b(?:", ")(e?s)?\\b") { Regex.escape(it) })
        /**
         * Matches must end on a word boundary, so "tree" does not match "street sign" and "cliff"
         * does not match "cliffside", while "cheeseburgers" still matches "cheeseburger".
         */
        private val FOOD_RE = wordsRegex(FOOD_WORDS)
        private val LAND_RE = wordsRegex(LAND_WORDS)
        private val PLANT_RE = wordsRegex(PLANT_WORDS)
        private val PERSON_RE = wordsRegex(PERSON_WORDS)
    }

    /**
     * Memory-maps the model from the asset's offset and length inside the package, loads every
     * label line, and catches any failure into initError with available left false.
     */
    fun init() {
        try {
            val afd = context.assets.openFd(MODEL_PATH)
            val buf = afd.fileDescriptor.let { fd ->
                FileInputStream(fd).use { stream ->
                    stream.channel.map(
                        FileChannel.MapMode.READ_ONLY, afd.startOffset, afd.declaredLength
                    )
                }
            }
            // The mapped buffer stays valid after the stream and descriptor are closed, so the
            // interpreter can keep using it.
            afd.close()
            interpreter = Interpreter(buf, Interpreter.Options().setNumThreads(2))
            labels = context.assets.open(LABEL_PATH).bufferedReader().useLines { it.toList() }
            // An empty label file leaves available false even though an interpreter was built.
            available = interpreter != null && labels.isNotEmpty()
        } catch (e: Throwable) {
            initError = (e.javaClass.simpleName + ": " + (e.message ?: ""))
            available = false
        }
    }

    /** 文档检测：画面白纸占比≥阈值 → document。后置+不暗+文档多为低饱和高亮 */
    private fun detectDocument(frame: Bitmap, s: FrameSignals): SceneHit? {
        if (s.brightness < 0.22f) return null  // 纸白在暗环境也得够亮才像
        // 前置镜头不检测文档
        if (s.frontCamera) return null

        // The whole frame is copied even though only every third pixel in each direction is read;
        // if getPixels fails, no document verdict is given.
        val w = frame.width; val h = frame.height
        val n = w * h
        val px = IntArray(n)
        try {
            frame.getPixels(px, 0, w, 0, 0, w, h)
        } catch (_: Throwable) { return null }

        var paperPx = 0
        var total = 0
        // 步长采样提速
        val step = 3
        // Samples one pixel per 3×3 block, so a 640×480 frame gives 214 × 160 = 34,240 samples.
        var y = 0
        while (y < h) {
            var x = 0
            while (x < w) {
                val c = px[y * w + x]
                val r = Color.red(c) / 255f
                val g = Color.green(c) / 255f
                val b = Color.blue(c) / 255f
                val cmax = max(r, max(g, b))
                val cmin = min(r, min(g, b))
                // HSV-style saturation: a pixel (240, 230, 210) gives (0.941 − 0.824) / 0.941 ≈
                // 0.12 with max 0.94, which counts as paper.
                val sat = if (cmax > 0f) (cmax - cmin) / cmax else 0f
                // 纸面：亮 + 低饱和（白到米黄）
                val isPaper = sat < 0.18f && cmax > 0.45f
                if (isPaper) paperPx++
                total++
                x += step
            }
            y += step
        }
        // A 42×42 frame yields only 14 × 14 = 196 samples and is rejected as too small to judge.
        if (total < 200) return null
        val ratio = paperPx.toFloat() / total
        // Example: 15,000 paper samples out of 34,240 gives 0.438, which returns DOCUMENT with
        // that ratio as confidence.
        if (ratio < 0.38f) return null
        return SceneHit(
            scene = Scene.DOCUMENT,
            source = "heuristic",
            topLabel = "document_paper",
            confidence = ratio,
            reason = "画面纸面占比 ${(ratio * 100).toInt()}% → 引导扫描模式"
        )
    }

    /**
     * Runs the stages in order under the instance lock, so a document hit skips the model
     * entirely; exceptions thrown during inference become heuristic hits.
     */
    fun classify(frame: Bitmap, s: FrameSignals): SceneHit = synchronized(this) {
        // 第1级：白纸检测
        val docHit = detectDocument(frame, s)
        if (docHit != null) return docHit

        val interp = interpreter
        // Both checks are needed because a failed label load can leave an interpreter without a
        // usable label list.
        if (!available || interp == null) {
            return fallback(s, L10n.t("模型未加载"))
        }
        try {
            // 1) 直接缩放到 224×224
            val scaled = Bitmap.createScaledBitmap(frame, IMG, IMG, true)
            val pix = IntArray(IMG * IMG)
            scaled.getPixels(pix, 0, IMG, 0, 0, IMG, IMG)
            // createScaledBitmap can return the input itself when it is already 224×224, so only a
            // separate copy is recycled and the caller's frame stays usable.
            if (scaled !== frame) scaled.recycle()

            // 2) 量化模型：uint8 = byte（输入即 0-255，不用 /255 ）
            inputBuf.rewind()
            // Writes R, G, B and drops alpha; the 50,176 pixels fill the 150,528-byte buffer
            // exactly.
            for (p in pix) {
                inputBuf.put(((p shr 16) and 0xFF).toByte())
                inputBuf.put(((p shr 8) and 0xFF).toByte())
                inputBuf.put((p and 0xFF).toByte())
            }
            // Rewinding after the writes lets the interpreter read from position 0.
            inputBuf.rewind()

            // Clears the previous call's scores before the run.
            for (i in 0 until NUM_CLASSES) output[0][i] = 0

            interp.run(inputBuf, output)

            // 3) 读 top-5。byte→unsigned 0-255 即量化分数（/255 映射到 0..1）
            val scores = output[0]
            // Scores are compared unsigned, so a raw byte of −56 ranks as 200; the sort is stable,
            // so tied scores keep ascending index order.
            val top5 = (0 until NUM_CLASSES)
                .map { i -> i to (scores[i].toInt() and 0xFF) }
                .sortedByDescending { it.second }
                .take(5)
            val top1ref = top5.firstOrNull() ?: run {
                return fallback(s, L10n.t("无输出"))
            }
            // Example: a raw score of 90 gives 0.353 and passes MIN_CONF, while 89 gives 0.349 and
            // goes to the heuristic.
            val top1Conf = top1ref.second.toFloat() / 255f
            val top1Label = labels.getOrElse(top1ref.first) { "class#${top1ref.first}" }
            if (top1Conf < MIN_CONF) {
                // top-1 都不够自信 → 不乱贴标签，走启发式
                return fallback(s, L10n.t("无明显场景特征"))
            }

            // Indexes without a label become empty strings, which match no group.
            val top5Names = top5.map { (idx, _) -> labels.getOrElse(idx) { "" } }
            // 4) 语义融合：多重命中才采信
            val semanticScene = semanticScene(top5Names)

            return fuse(semanticScene, s, top1Label, top1Conf)
        } catch (t: Throwable) {
            // 推理/运行期任何异常都降级启发式
            initError = (t.javaClass.simpleName + ": " + (t.message ?: ""))
            // available stays true, so the next frame tries the model again.
            return fallback(s, L10n.t("推理异常"))
        }
    }

    /**
     * 语义多重命中投票：
     *   - 植物命中≥1 且植物置信和 > 其它组 → plant（花草树木优先于风景）
     *   - food 命中≥2 且和 ≥0.75，或命中≥1 且和 ≥1.0，且高于风景/人像
     *   - landscape 命中≥2 且和 ≥0.75，或命中≥1 且和 ≥1.0，且高于食物/人像
     *   - portrait 命中≥2 且和 ≥0.75，且高于食物/风景
     * 否则返回 null（调用方再结合前/后置、人脸等）
     */
    private fun semanticScene(topLabels: List<String>): Scene? {
        var foodHit = 0; var foodScore = 0f
        var landHit = 0; var landScore = 0f
        var personHit = 0; var personScore = 0f
        var plantHit = 0; var plantScore = 0f
        // Rank weights are 1, 1/2, 1/3, 1/4 and 1/5, so the five weights together sum to about
        // 2.28.
        topLabels.forEachIndexed { rank, rawLab ->
            val lab = rawLab.lowercase()
            val w = 1f / (rank + 1)  // 排名靠前权重高
            // Matching is by whole words (a plural too), and one label may score for several groups.
            if (FOOD_RE.containsMatchIn(lab)) { foodHit++; foodScore += w }
            if (LAND_RE.containsMatchIn(lab)) { landHit++; landScore += w }
            if (PERSON_RE.containsMatchIn(lab)) { personHit++; personScore += w }
            if (PLANT_RE.containsMatchIn(lab)) { plantHit++; plantScore += w }
        }
        // 花草/树木优先：只要命中 ≥1 且和高于其它组，即判植物
        if (plantHit >= 1 && plantScore > foodScore && plantScore > landScore && plantScore > personScore)
            return Scene.PLANT
        // 食物/风景/人像：要求多重命中+高和，避免单标签误判
        if ((foodHit >= 2 && foodScore >= 0.75f || foodHit >= 1 && foodScore >= 1.0f) && foodScore > landScore && foodScore > personScore) return Scene.FOOD
        // The same thresholds apply here, and a landscape sum equal to the food sum matches
        // neither rule.
        if ((landHit >= 2 && landScore >= 0.75f || landHit >= 1 && landScore >= 1.0f) && landScore > foodScore && landScore > personScore) return Scene.LANDSCAPE
        // Two clothing hits are always required, so a lone top-1 clothing label does not give
        // PORTRAIT.
        if (personHit >= 2 && personScore >= 0.75f && personScore > foodScore && personScore > landScore) return Scene.PORTRAIT
        return null
    }

    /** CNN 结论 + 前/后置 + 人脸 多信号融合 */
    private fun fuse(cnn: Scene?, s: FrameSignals, topLabel: String, conf: Float): SceneHit {
        // 前置且检测到人 → 人像
        if (s.frontCamera && s.hasPerson)
            // The checks run in priority order: with a person in view, a FOOD verdict wins on the
            // rear camera, while the front camera gives PORTRAIT.
            return SceneHit(Scene.PORTRAIT, "tflite", topLabel, conf, L10n.t("前置+检测到人 → 人像"))
        // CNN 语义强命中（food/landscape）直接信
        if (cnn == Scene.FOOD || cnn == Scene.LANDSCAPE)
            return SceneHit(cnn, "tflite", topLabel, conf, "CNN 强命中 → ${cnn.label}")
        // 有人即人像（后置）
        if (s.hasPerson)
            return SceneHit(Scene.PORTRAIT, "tflite", topLabel, conf, L10n.t("检测到人 → 人像"))
        // 夜景：画面很暗（亮度<0.15 且 暗部占比>0.62）即夜景，优先于 CNN 弱语义
        if (s.brightness < 0.15f && s.darkRatio > 0.62f)
            // NIGHT needs both thresholds: brightness 0.10 with darkRatio 0.70 qualifies, but
            // darkRatio 0.60 falls through.
            return SceneHit(Scene.NIGHT, "tflite", topLabel, conf, "画面很暗（亮度${fmt(s.brightness)}/暗部${fmt(s.darkRatio)}）→ 夜景")
        // CNN 弱语义（人像/植物）
        if (cnn != null)
            return SceneHit(cnn, "tflite", topLabel, conf, "CNN 多重命中 → ${cnn.label}")
        // 其余交给启发式，按拍摄条件综合判定
        return fallback(s, L10n.t("无强场景特征，按拍摄条件综合判定"), topLabel, conf)
    }

    private fun fallback(s: FrameSignals, why: String, topLabel: String = "", conf: Float = 0f): SceneHit {
        // Every fallback uses only the frame signals; its source is "heuristic", and why holds the
        // reason.
        val h = FrameAnalyzer.detectScene(s)
        return SceneHit(h, "heuristic", topLabel, conf, why)
    }

    /**
     * Takes the same lock as classify, so it waits for an in-flight inference; afterwards classify
     * falls back until init runs again.
     */
    fun close() {
        synchronized(this) {
            try { interpreter?.close() } catch (_: Throwable) {}
            interpreter = null
            available = false
        }
    }

    /**
     * Uses the default locale, so 0.1234 becomes "0.12", or "0,12" in some locales.
     */
    private fun fmt(v: Float): String = "%.2f".format(v)
}
